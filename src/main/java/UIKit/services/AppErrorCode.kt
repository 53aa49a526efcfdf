package UIKit.services

/** A description of errors that can be reported by [IEvsAppEvents.onError]. */
enum class AppErrorCode {
  /**
   * Generic fallback; the accompanying description carries the detail.
   */
  GeneralError,
  ApiKeyMissing,
  ApiKeyInvalid,
  ApiKeyExpired,
  ApiKeyBadSerial,
  OtherAppIsConnected,
  FailedToConnect,
  OldSDK,
  DisplayErrLowBat,
  SyncError,
  FailedPairing,
  ActivationError,
}
