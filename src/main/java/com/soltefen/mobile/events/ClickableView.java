/*
 * Holds a selector, a view id and a Rect together, exposing them through public final fields and
 * matching getters and printing all three in toString; the Rect is kept by reference, so later
 * changes to it show through.
 */
package com.soltefen.mobile.events;

import android.graphics.Rect;

public class ClickableView {

    public final String selector;
    public final Rect rect;
    public final String viewId;

    public ClickableView(String aSelector , String aViewId , Rect aRect){
        selector = aSelector;
        rect = aRect;
        viewId = aViewId;
    }

    public Rect getRect() {
        return rect;
    }

    public String getSelector() {
        return selector;
    }

    public String getViewId() {
        return viewId;
    }

    @Override
    public String toString() {
        return "ClickableView{" +
                "selector='" + selector + '\'' +
                ", rect=" + rect +
                ", viewId='" + viewId + '\'' +
                '}';
    }
}
