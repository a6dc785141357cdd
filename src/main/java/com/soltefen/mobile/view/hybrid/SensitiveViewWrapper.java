package com.soltefen.mobile.view.hybrid;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.masking.MaskingCanvas;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

public class SensitiveViewWrapper extends FrameLayout{

    public static final Logger logger = LogFactory.getLogger(Glassbox.class);

    public SensitiveViewWrapper(Context context) {
        super(context);
    }

    public SensitiveViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SensitiveViewWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SensitiveViewWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static Logger getLogger(){
        return logger;
    }

    public static void wrapView(final View view) {
        try {
            if (view == null || view instanceof SensitiveViewWrapper || view.getParent() == null || view.getParent() instanceof SensitiveViewWrapper) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewParent parent = view.getParent();
                        if (parent != null && parent instanceof ViewGroup) {
                            if (!(parent instanceof SensitiveViewWrapper)) {
                                ViewGroup viewParent = (ViewGroup)parent;
                                viewParent.removeView(view);
                                FrameLayout wrapper = new SensitiveViewWrapper(view.getContext());
                                wrapper.setLayoutParams(view.getLayoutParams());
                                wrapper.addView(view);
                                viewParent.addView(wrapper);
                            }
                        }
                    } catch (Exception e) {
                        getLogger().log('e', "Failed wrapView view doesn't have parent", e);
                    }
                }
            });
        } catch (Exception e) {
            logger.log('e', "Failed wrapView view doesn't have parent or SDK not initialized", e);
        }
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Children are skipped when drawn onto the masking canvas
        if (canvas instanceof MaskingCanvas) {
            return true;
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
