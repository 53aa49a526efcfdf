/*
 * Listener for auto-brightness readings, enable toggles and gain changes.
 */
package UIKit.services

interface IEvsAutoBrightnessEvents {
  fun onAutoBriValue(lux: Float, brightness: Short) {}

  fun onAutoBriEnableChanged(isEnabled: Boolean)

  fun onAutoBriGainChanged(gain: Int)
}
