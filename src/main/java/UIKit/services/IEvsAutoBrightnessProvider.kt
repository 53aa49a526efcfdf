package UIKit.services

/**
 * A brightness provider maps an ambient lux reading to a brightness fraction. Values outside 0..1
 * are passed through as overrides.
 */
interface IEvsAutoBrightnessProvider {
  /**
   * Translate the given Lux reading to a fraction brightness value. Return value should be [0.0, 1.0] for 0-100%,
   * or any other value to override the brightness.
   */
  fun getBrightnessByLux(lux: Float): Float

  fun onReady() {}

  fun onDisconnected() {}

  /**
   * The gain is a percentage applied on top of the brightness returned by getBrightnessByLux.
   */
  var gain: Int
}
