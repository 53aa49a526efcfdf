package UIKit.services

/**
 * Expected order: started, then progress 1 to 100, then upload completed, then install started,
 * then install completed. onOtaFailed may end the sequence at any step.
 */
interface IEvsOtaEventsHandler {
  /** Invoked for first event issued when OTA process is started. */
  fun onOtaStarted(filesCount: Int)

  /** [progress] value is from 1 to 100 */
  fun onOtaProgress(progress: Int)

  /** A problem occurred during the OTA process. */
  fun onOtaFailed(errCode: OtaErrorCode, description: String)

  /** Upload of files completed successfully. */
  fun onOtaUploadCompleted()

  /**
   * Request received initiate process of the OTA install on recipient's side, or glasses must reboot for that purpose.
   * Either way, the last event in this process before the recipient's reboot and after this event was issued to you.
   */
  fun onOtaInstallStarted()

  /**
   * Install is permitted to complete, after this method was invoked after the final step on the recipient's side.
   */
  fun onOtaInstallCompleted()
}
