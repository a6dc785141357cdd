/*
 * Contract for adapters that claim view types and hook or restore views.
 */
package com.soltefen.mobile.adapters;

import android.view.View;

public interface ViewAdapter {
    boolean isAdapted(View view);
	boolean supports(Class<?> viewType);
    boolean adapt(View v);
    boolean restore(View v);
}
