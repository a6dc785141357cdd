package com.soltefen.mobile.window;

import android.view.MotionEvent;
import android.view.View;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

/**
 * A touch listener set on popups and views: shows each touch to a {@link TouchEventDetector}, then
 * passes it to the listener it replaced.
 */
public class TouchEventInterceptor implements View.OnTouchListener {

    public static final Logger LOG = LogFactory.getLogger(TouchEventInterceptor.class);

    public final TouchEventDetector detector;
    public final View.OnTouchListener delegate;

    public TouchEventInterceptor(TouchEventDetector detector, View.OnTouchListener delegate) {
        this.detector = detector;
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            detector.onTouchEvent(event);
        } catch (Throwable t) {
            LOG.log('e', "failed to handle touch event", t);
        }
        return delegate != null && delegate.onTouch(v, event);
    }
}
