package com.soltefen.mobile;

import android.content.Context;

import com.soltefen.mobile.session.AppContextHolder;

/** The application context the SDK was started with, for callers that have none at hand. */
public final class ContextHelper {

    private ContextHelper() {
    }

    public static Context getApplicationObject() {
        return AppContextHolder.getContext();
    }
}
