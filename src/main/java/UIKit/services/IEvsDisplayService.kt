package UIKit.services

/** Downward services providing *display* related information to upper service-layers. */
interface IEvsDisplayService {
  /** true if the built-in display is on. */
  fun isDisplayOn(): Boolean

  // Turn the display off. Similar to call to os.gestureToggleDisplayOnOff from the DisplayOnGesture class,
  // except that it's called by an integrator.
  fun turnDisplayOff()

  // Turn the display on. Similar to call to os.gestureToggleDisplayOnOff from the DisplayOnGesture class,
  // except that it's called by an integrator.
  fun turnDisplayOn()

  /** Toggles the built-in display visibility. */
  fun toggleDisplayOnOff()

  /** returns default width of the screen in pixels. */
  fun width(): Float

  /** returns default height of the screen in pixels. */
  fun height(): Float

  /**
   * Control brightness level using linear, non-discrete range.
   * Returned value may be invalid and other than set if eg. brightness level changed by the touch panel, or
   * when it's specified as the value in reply to [IEvsGlassesEvents.onBrightnessChangeRequested].
   */
  fun getBrightness(): Short

  /** Sets brightness level using linear, non-discrete range. */
  fun setBrightness(value: Short)

  /**
   * Returns a controller used for automatic brightness management, based on a firmware software control, using
   * ambient sensor brightness detection.
   */
  fun autoBrightness(): IEvsAutoBrightnessController

  /**
   * Returns a controller used for discrete brightness management of the display.
   * Returned object can be used to increase or decrease brightness, and to sync with the level initiated on the
   * glasses by a panel touch and a gesture.
   */
  fun desecrateBrightness(): IEvsDiscreteBrightnessController
}
