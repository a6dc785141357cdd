/*
 * Value holder for two flags that compares by value, so instances match only when both isOptIn and
 * isTracking match.
 */
package com.solraren.android.api.bridge.xpf

class SDKState(
  val isOptIn: Boolean,
  val isTracking: Boolean
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Comparing exact classes means a subclass instance never equals a plain SDKState.
    if (javaClass != other?.javaClass) return false

    other as SDKState

    return isOptIn == other.isOptIn && isTracking == other.isTracking
  }

  override fun hashCode(): Int {
    var result = isOptIn.hashCode()
    result = 31 * result + isTracking.hashCode()
    return result
  }
}
