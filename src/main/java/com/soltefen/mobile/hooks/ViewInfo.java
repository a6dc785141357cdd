package com.soltefen.mobile.hooks;

import android.view.View;

public interface ViewInfo {
    View getView();
    String getLabel();
}
