package com.solraren.android.sdk

/**
 * The bridge's processing of the events it reports, with the [touchTargetDetector] of the gesture tracking.
 */
internal class EventProcessor(val touchTargetDetector: TouchTargetDetector)
