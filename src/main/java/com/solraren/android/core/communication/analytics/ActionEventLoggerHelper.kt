/*
 * Turns touch data into log text: direction codes become words and a view path is cut to its last
 * segment.
 */
package com.solraren.android.core.communication.analytics

internal object ActionEventLoggerHelper {
  private const val FINGER_DIRECTION_UP_NUM = 1
  private const val FINGER_DIRECTION_DOWN_NUM = 2
  private const val FINGER_DIRECTION_LEFT_NUM = 3
  private const val FINGER_DIRECTION_RIGHT_NUM = 4

  private const val FINGER_DIRECTION_UP = "Up"
  private const val FINGER_DIRECTION_DOWN = "Down"
  private const val FINGER_DIRECTION_LEFT = "Left"
  private const val FINGER_DIRECTION_RIGHT = "Right"
  private const val FINGER_DIRECTION_COMPLEX = "Complex"

  private const val TOUCH_PATH_DIVIDER = ">"

  /**
   * Codes 1 to 4 map to Up, Down, Left and Right; any other value, including 0 or a negative,
   * gives Complex.
   */
  fun getDirectionLogText(direction: Int): String =
    when (direction) {
      FINGER_DIRECTION_UP_NUM -> FINGER_DIRECTION_UP
      FINGER_DIRECTION_DOWN_NUM -> FINGER_DIRECTION_DOWN
      FINGER_DIRECTION_LEFT_NUM -> FINGER_DIRECTION_LEFT
      FINGER_DIRECTION_RIGHT_NUM -> FINGER_DIRECTION_RIGHT
      else -> FINGER_DIRECTION_COMPLEX
    }

  /**
   * For example, "a>b>c" gives "c"; with no '>', lastIndexOf returns -1, so the whole path is
   * kept; a trailing '>' gives "".
   */
  fun getFinalViewPath(path: String): String =
    path.substring(path.lastIndexOf(TOUCH_PATH_DIVIDER) + 1)
}
