package com.soltefen.mobile.session;

import com.soltefen.mobile.screen.EventCollector;
import com.soltefen.mobile.util.ThrowingFunction;

/**
 * Simple listener for numeric based feature value.
 */
public interface NumberListener {

	/**
	 * Each constant reads one figure from the collector's capture stats: the bitmap recycle ratio
	 * or the screenshot duration.
	 */
	public enum MetricType implements ThrowingFunction<EventCollector, Number> {
		BITMAP_RECYCLE_RATIO {
			@Override
			public Number apply(EventCollector eventCollector) {
				return eventCollector.getCaptureStats().getBitmapRecycleRatio();
			}
		},
		SCREEN_SHOT_DURATION {
			@Override
			public Number apply(EventCollector eventCollector) {
				return eventCollector.getCaptureStats().getScreenshotDuration();
			}
		}
	}

	/**
	 * the value for the metric that this listener will receive updates.
	 */
	void onNumber(Number number);
}
