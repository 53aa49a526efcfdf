/*
 * Reasons passed to IEvsOtaEventsHandler.onOtaFailed, covering transfer, file, version, battery
 * and timeout failures.
 */
package UIKit.services

enum class OtaErrorCode {
  NoUpdateIsRequired,
  NotSupported,
  CommError,
  UploadError,
  InstallError,
  BadMetadata,
  MissingFile,
  IncompatibleVersion,
  IncompatibleFile,
  LowBattery,
  Disconnected,
  GeneralError, // uncategorized error
  ReconnectTimeout,
  UploadTimeout,
  InstallValidationError
}
