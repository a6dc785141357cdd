package com.soltefen.mobile.adapters;

import android.view.View;

/**
 * Receives views that should be registered again as adapted.
 */
public interface ViewRefreshable {
	/**
	 * Called with a view that should count as adapted again.
	 */
	void refreshView(View viewToAdapt);
}
