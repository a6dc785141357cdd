package com.soltefen.mobile.masking;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.session.AppContextHolder;
import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.util.OutcomeCallback;
import com.soltefen.mobile.util.PixelCopier;
import com.soltefen.mobile.util.ThrowingFunction;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ViewElementFactory;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.external.plugins.ExternalFlutterEngine;
import com.soltefen.mobile.hooks.HookTarget;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.MaskingCanvasManager.CanvasSession;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.window.EventCoordinates;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.view.ViewUtils;

import java.util.List;
import java.util.Map;

public class FlutterViewCapture {

    public static final Logger LOG = LogFactory.getLogger(FlutterViewCapture.class);
    public final PixelCopier frameSource;
    public final float density;
    public final ActivityTracker viewTreeSource;

    public final ServiceLocator container;
    public Handler handler;

    public FlutterViewCapture(ServiceLocator container) {
        this.container = container;
        this.frameSource = (PixelCopier) container.getService(31);
        viewTreeSource = (ActivityTracker) container.getService(2);
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, DeviceFactory.getDisplayMetrics(AppContextHolder.getContext()));
    }

    public View buildViewTree(Map<String, Object> viewTree) {
        View flutterView;
        ExternalFlutterEngine flutterEngine = (ExternalFlutterEngine) container.getService(29);
        if (flutterEngine != null) {
            flutterView = flutterEngine.buildNativeViewTree(viewTree, density, density);
        } else {
            flutterView = null;
        }
        return flutterView;
    }

    public final String pixelCopyErrorName(int status) {
        switch (status) {
            case 0:
                return "SUCCESS";
            case 5:
                return "ERROR_DESTINATION_INVALID";
            case 4:
                return "ERROR_SOURCE_INVALID";
            case 3:
                return "ERROR_SOURCE_NO_DATA";
            case 2:
                return "ERROR_TIMEOUT";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    public final void offsetBounds(Rect bounds, EventInfo eventInfo) {
        EventCoordinates viewData = eventInfo.getViewData();

        if (isContained(bounds, viewData)) {

            offsetBy(bounds, viewData);

            EventCoordinates viewModel = eventInfo.getViewModel();

            if (viewModel != null) {
                offsetBy(bounds, viewModel);
            }
        }
    }

    public final void offsetBy(Rect bounds, EventCoordinates xy) {
        xy.offset(bounds.left, bounds.top);
    }

    public final void reportFailure(EventInfo eventInfo, String error, OutcomeCallback<?> callback) {
        if (eventInfo != null) {
            eventInfo.putAttribute("Flutter", error);
        }
        if (callback != null) {
            callback.onResult(null, false, new Exception(error));
        }
    }

    public final void captureSurface(final CanvasSession maskingCanvas, final SurfaceView surfaceView, final OutcomeCallback<View> callback, final EventInfo eventInfo) throws Exception {
        maskingCanvas.withCanvasBitmap(new ThrowingFunction<Bitmap, Void>() {
            @Override
            public Void apply(Bitmap canvasBitmap) {
                frameSource.copyPixels(surfaceView, canvasBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int i) {
                        LOG.log('d', "onPixelCopyResult %s", pixelCopyErrorName(i));
                        if (callback != null) {
                            callback.onResult(null, i == PixelCopy.SUCCESS, i == PixelCopy.SUCCESS ? null : new Exception("Failed pixel copy with error: " + pixelCopyErrorName(i)));
                        }
                    }
                }, handler);
                return null;
            }
        });
        final Rect bounds = ViewUtils.getGlobalBounds(surfaceView);
        offsetBounds(bounds, eventInfo);
    }

    public void recordFlutterTree(final CanvasSession maskingCanvas, final OutcomeCallback<View> callback, final EventInfo eventInfo) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        fetchRenderTree(new ViewCallback() {

            @Override
            public void onResult(Map<String, Object> property, boolean succeeded, Exception exception) {
                if (succeeded) {
                    try {
                        captureSurface(maskingCanvas, (SurfaceView) getView(), callback, eventInfo);
                    } catch (Exception e) {
                        String error = StringBuilders.create("Failed recording flutter tree error : ").append(e.getMessage()).toString();
                        reportFailure(eventInfo, error, callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null, false, exception);
                    }
                }
            }
        }, eventInfo);
    }

    public final SurfaceView findSurfaceView(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View child = vg.getChildAt(i);
            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            }
        }
        return null;
    }

    public final boolean isContained(Rect bounds, EventCoordinates xy) {
        if (xy != null) {
            return bounds.contains((int) xy.getX(), (int) xy.getY());
        }
        return false;
    }

    public abstract static class ViewCallback implements OutcomeCallback<Map<String, Object>> {
        public View view;

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }

    public final void fetchRenderTree(final ViewCallback callback, final EventInfo eventInfo) {
        final ExternalFlutterEngine flutterEngine = (ExternalFlutterEngine) container.getService(29);
        if (flutterEngine == null) {
            reportFailure(eventInfo, "Flutter external platform engine was not set", callback);
            return;
        }

        final View flutterView = findFlutterView();
        if (!(flutterView instanceof SurfaceView)) {
            reportFailure(eventInfo, "Flutter view was not set", callback);
            return;
        }

        final long currentTime = System.currentTimeMillis();
        flutterEngine.getRenderTree(new Glassbox.ExternalPlatformEngine.Callback() {
            @Override
            public void success(Object result) {
                if (result instanceof Map) {
                    Map<String, Object> renderTree = (Map<String, Object>) result;
                    if (!renderTree.isEmpty()) {
                        eventInfo.setParams(renderTree);
                        LOG.log('e', "getFlutterViewTree success took : %d ms", (System.currentTimeMillis() - currentTime));
                        try {
                            if (callback != null) {
                                callback.setView(flutterView);
                                callback.onResult(renderTree, true, null);
                            }
                        } catch (Exception e) {
                            String error = StringBuilders.create("Failed recording flutter tree error : ").append(e.getMessage()).toString();
                            reportFailure(eventInfo, error, callback);
                        }
                        return;
                    }
                }
                reportFailure(eventInfo, "Flutter render tree is not valid or empty", callback);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                LOG.log('e', "getFlutterViewTree error : %s - %s - %s", errorCode, errorMessage, errorDetails);
                final String error = String.format("getFlutterViewTree error : %s - %s - %s", errorCode, errorMessage, errorDetails);
                reportFailure(eventInfo, error, callback);
            }
        });
    }

    public void captureView(final OutcomeCallback<View> callback, final EventInfo eventInfo) {
        fetchRenderTree(new ViewCallback() {
            @Override
            public void onResult(Map<String, Object> property, boolean succeeded, Exception exception) {
                if (succeeded) {
                    View view = buildViewTree(property);
                    if (callback != null) {
                        callback.onResult(view, true, null);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null, false, exception);
                    }
                }
            }
        }, eventInfo);
    }

    public View findFlutterView() {
        View flutterView;
        ExternalFlutterEngine flutterEngine = (ExternalFlutterEngine) container.getService(29);
        if (flutterEngine != null) {
            flutterView = flutterEngine.getFlutterSurfaceView();
        } else {
            flutterView = null;
        }
        if (!(flutterView instanceof SurfaceView)) {
            List<HookTarget> hookTargetsList = viewTreeSource.getElements();
            for (int i = 0; i < hookTargetsList.size(); ++i) {
                HookTarget hookTarget = hookTargetsList.get(i);
                if (ReflectionUtils.getInstance().instanceOf(ViewElementFactory.FLUTTER_VIEW_CLASS, hookTarget.getContentView())) {
                    flutterView = findSurfaceView((ViewGroup) hookTarget.getContentView());
                }
            }
        }
        return flutterView;
    }
}
