/*
 * Wraps single Android platform calls (field setters, getters, constructors and one cast) in
 * static methods of one object, so callers reach newer APIs only through these entry points. Most
 * methods pass their arguments straight to the platform and return its result. The object holds no
 * state, so the methods can be called in any order.
 */
package androidx.activity

import android.app.job.JobServiceEngine
import android.app.job.JobWorkItem
import android.app.slice.Slice
import android.app.slice.SliceSpec
import android.content.Intent
import android.content.res.Configuration
import android.hardware.camera2.params.OutputConfiguration
import android.net.Uri
import android.os.IBinder
import android.util.Size
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** Keeps calls to newer platform APIs in separate static methods. */
object ComponentDialogApiHelper {
  @JvmStatic
  public fun doNothing() {
  }

  @JvmStatic
  public fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
    // Writes the mode into the caller's params object in place and returns nothing.
    params.layoutInDisplayCutoutMode = mode
  }

  @JvmStatic
  public fun getDialogOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
    return dialog.onBackInvokedDispatcher
  }

  @JvmStatic
  public fun createJobWorkItem(intent: Intent): JobWorkItem {
    return JobWorkItem(intent)
  }

  @JvmStatic
  public fun setColorMode(config: Configuration, colorMode: Int) {
    // Changes the passed Configuration in place rather than returning a modified copy.
    config.colorMode = colorMode
  }

  @JvmStatic
  public fun copySliceBuilder(`slice`: Slice.Builder): Slice.Builder {
    // Returns a new builder built from the given one by the platform constructor.
    return Slice.Builder(`slice`)
  }

  @JvmStatic
  public fun createUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
    return InspectionCompanion.UninitializedPropertyMapException()
  }

  @JvmStatic
  public fun createSliceBuilder(uri: Uri, sliceSpec: SliceSpec): Slice.Builder {
    return Slice.Builder(uri, sliceSpec)
  }

  @JvmStatic
  public fun castToOnBackInvokedCallback(callback: Any): OnBackInvokedCallback {
    // Casts without checking, so a value that is not an OnBackInvokedCallback throws
    // ClassCastException here.
    return callback as OnBackInvokedCallback
  }

  @JvmStatic
  public fun getJobServiceEngineBinder(jobServiceEngine: JobServiceEngine): IBinder {
    return jobServiceEngine.getBinder()
  }

  @JvmStatic
  public fun doNothingOnce() {
  }

  @JvmStatic
  public fun createOutputConfiguration(surfaceSize: Size, klass: Class<*>):
      OutputConfiguration {
    return OutputConfiguration(surfaceSize, klass)
  }

  @JvmStatic
  public fun createSliceSpec(type: String, revision: Int): SliceSpec {
    return SliceSpec(type, revision)
  }
}
