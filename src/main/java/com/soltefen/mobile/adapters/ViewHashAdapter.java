package com.soltefen.mobile.adapters;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class ViewHashAdapter implements ViewAdapter {

    // store the hash codes for injected views
    public Set<Integer> adaptedHashes;

    public ViewHashAdapter() {
        adaptedHashes = new HashSet<>();
    }
    
	@Override
	public boolean isAdapted(View view) {
		// Views are identified by hashCode alone, not by reference.
		return adaptedHashes.contains(view.hashCode());
	}

	@Override
	public boolean supports(Class<?> clz) {
		// Always return false because this hash adapter is not
		// specific to view types. 
		return false;
	}

	@Override
	public boolean adapt(View v) {
		// Returns false when the hash is already recorded, so repeat calls report no change.
		return adaptedHashes.add(v.hashCode());
	}

	@Override
	public boolean restore(View v) {
		// This adapter does not modify the view in any way, and therefor
		// there is no state to restore
		return false;
	}

}
