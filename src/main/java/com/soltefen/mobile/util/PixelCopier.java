/*
 * Wraps PixelCopy.request, which asynchronously copies a SurfaceView's contents into the given
 * bitmap and reports to the listener on the handler's thread. Callers must be on API 24 or later.
 */
package com.soltefen.mobile.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

public class PixelCopier {

    @TargetApi(Build.VERSION_CODES.N)
    public void copyPixels(SurfaceView view, final Bitmap bitmap, PixelCopy.OnPixelCopyFinishedListener listener, final Handler handler) {
        PixelCopy.request(view, bitmap, listener, handler);
    }
}
