package com.soltefen.mobile.screen;

/** How long a screen took to render first and to finish loading. */
public class PageUnloadMetrics {

    public final Stopwatch firstRender = new Stopwatch();
    public final Stopwatch pageFinish = new Stopwatch();

    public Stopwatch getFirstRender() {
        return firstRender;
    }

    public Stopwatch getPageFinish() {
        return pageFinish;
    }
}
