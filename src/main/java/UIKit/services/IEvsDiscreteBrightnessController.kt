package UIKit.services

/**
 * Represents discrete (fixed level) based brightness control of the screen. The displayed brightness can be set to any
 * level between 0 (off) and [getNumberOfBrightnessLevels] (full or nearly full). Some display technologies might
 * reserve an offset, while others like OLED spread for the whole range (but the effect driven by the power level is
 * not linear in any case and is not due to a change in brightness, but to variable power draw).
 *
 * The brightness level set here is also reported by the display when changed by the touch panel.
 *
 * The mapping of brightness values is implemented within the service being [IEvsDisplayService], such as to make sure
 * that changes done on the glasses issued from either this class, or by panel adjustments are supported and reported
 * by the glasses, and that such values are only provided when the brightness change was properly applied.
 */
interface IEvsDiscreteBrightnessController {
  /**
   * Returns the number of levels for display brightness setting.
   * The higher the number of [getBrightnessValues] is, the more fine the settings are, so the gap between consecutive
   * values is narrower.
   */
  fun getNumberOfBrightnessLevels(): Int

  /** Sets brightness level, between 0 to [getNumberOfBrightnessLevels] */
  fun setBrightnessLevel(levelIndex: Int)

  /** Returns the current brightness level, between 0 to [getNumberOfBrightnessLevels]. */
  fun getBrightnessLevel(): Int

  /**
   * List of all possible brightness values, sorted from the lowest to highest level.
   * @return the number of values in this list is equal to number of brightness levels. The values might differ
   * between different versions of glasses.
   */
  fun getBrightnessValues(): List<Short>

  /**
   * Decreases current brightness level by one. If current level is the lowest, then call is ignored.
   */
  fun decreaseBrightness()

  /**
   * Increases current brightness level by one. If current level is the highest, then call is ignored.
   */
  fun increaseBrightness()
}
