/*
 * Lets callers hook one view and ask whether it is hooked.
 */
package com.soltefen.mobile.adapters;

import android.view.View;

public interface ViewAdapterRegistry {
	boolean adaptView(View view);
	boolean isAdapted(View view);
}
