package UIKit.services

/** A container of app-level events available. */
interface IEvsAppEvents {
  /**
   * System is initialized and ready to be processed by the app. This method must be registered by the app by calling
   * os.app.registerAppEvents(callbacks). When the system becomes active and connected to the Glasses, it must first
   * call into this method, before any other provided object is used.
   *
   * **The app must not directly reference, store or use any other public class or object in the system, other than:**
   *   * EvsRenderer (for the duration of active rendering only),
   *   * objects provided as parameters in this interface's methods (for the duration at it's usage).
   */
  fun onReady()

  /**
   * A critical error was detected.
   * @param errCode error code identified. Can be one of:
   * * [AppErrorCode.GeneralError] - general error specified in [description]
   * * [AppErrorCode.ApiKeyInvalid] - API key expired or invalid
   * * [AppErrorCode.ApiKeyBadSerial] - API key is valid but not for the Glasses used
   * * [AppErrorCode.FailedToConnect] - connection to the Glasses failed
   * * [AppErrorCode.OldSDK] - older SDK version than required
   * @param description description of the error. For implementors of the app it's state should be ignored, and the
   * integrator should take just the error code and based on this message should display some predefined error message
   * to the consumer.
   */
  fun onError(errCode: AppErrorCode, description: String)

  /**
   * Injection of frame rendering, to bypass events due to possible suppression of the screen renderer or input events.
   * The injected frame is rendered at a higher priority than the last screen events, so it's not interfered by it.
   * However image must not overlap any input events.
   * The call happens regardless of the chosen FPS rate, after any changed screens are rendered and sent out.
   * Usually when suppressed at lower ranges, following renders will be interfered.
   * The following image parameters are not used and have no effect: x, y, isVisible, isFrozen, etc.
   * @param timestamp current timestamp, as returned by [UIKit.interfaces.IEvsResourcesManager.timestampMs].
   */
  fun onBeforeRendering(timestamp: Long) {}

  /**
   * Invoked when the SDK receives information about the Glasses from the firmware, before estimation of the
   * signature is done, so before the [IEvsAppEvents.onReady] is invoked.
   * @param serial serial number of the Glasses, as obtained from the Glasses.
   * @param fwVersion firmware version of the Glasses.
   */
  fun onBeginAuth(serial: String, fwVersion: Int) {}
}
