package UIKit.services

import UIKit.app.data.PowerButtonAction
import UIKit.app.data.TouchDirection

/** A container of all events available from the glasses. */
interface IEvsGlassesEvents {

  /**
   * All glasses events default to no-ops, so a listener overrides only what it needs.
   */
  fun onTouch(touch: TouchDirection) {}

  fun onPowerButton(action: PowerButtonAction) {}

  fun onChargerStateChanged(isChargerConnected: Boolean) {}

  /**
   * The percentage is presumably 0 to 100, matching batteryPercentage().
   */
  fun onBatteryChanged(percentage: Int) {}

  fun onDisplayState(isDisplayOn: Boolean) {}

  fun onBrightnessChangeRequested(value: Short) {}
}
