package UIKit.services

import UIKit.app.data.GlassesType

/**
 * After overrideOtaProcessHandler, downloads stay blocked until the custom handler decides to
 * install. restoreOtaDefaultHandlers returns control to the internal handling.
 */
interface IEvsOtaService {
  /**
   * Initiate process of over-the-air update of connected glasses. After download and allowance to complete from the
   * [IEvsOtaEventsHandler] an event will be issued to [IEvsOtaEventsHandler.onOtaInstallStarted], and later after
   * completion the [IEvsOtaEventsHandler.onOtaInstallCompleted] must be called to acknowledge the handler. When
   * successfully completed, [IEvsGlassesStateService.fwVersionN] function is expected to return increased value.
   * It is recommended, though not enforced, to call this function after receiving notification of the system being
   * ready by [IEvsAppEvents.onReady].
   */
  fun startOtaProcess()

  /**
   * After this method is invoked, the download of the files will be blocked, and a handler must be provided
   * to follow progress and to issue a decision to install. Call [restoreOtaDefaultHandlers] to go back to internal
   * handling of the OTA.
   */
  fun overrideOtaProcessHandler(handler: IEvsOtaEventsHandler)

  /**
   * When override is set, then a handler will be invoked for the following event, and to set the pre-download flag.
   */
  fun overrideOtaAvailableHandler(handler: IEvsOtaAvailableHandler)

  /** Returns true when over-the-air update process is in progress. */
  fun isDuringOta(): Boolean

  /**
   * Might return a list of available versions for OTA, that could be used during startOtaProcess.
   * The returned versions will be a higher version from the current.
   * @param glasses identifies the type of glasses to check.
   */
  fun embeddedOtaVersions(glasses: GlassesType): List<Int>

  /**
   * Call this to revert a previous handler override with a custom handler.
   */
  fun restoreOtaDefaultHandlers()

  /**
   * Returns a next version if an OTA is available, or null if the glasses are up-to-date.
   */
  fun getAvailableOta(): Int?

  /**
   * Sets a flag indicating that a dialog will be shown to the user by the integrator, to warn them about
   * a new version of OTA. Pausing the internally used notification is useful to avoid duplications in case where 2 or
   * more widgets might want to notify same event.
   */
  fun pauseOtaAvailableNotification(shouldPause: Boolean)

  /**
   * @return true if Ota available notification is paused (by [pauseOtaAvailableNotification]).
   */
  fun isOtaAvailableNotificationPaused(): Boolean
}
