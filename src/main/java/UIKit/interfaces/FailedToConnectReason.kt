package UIKit.interfaces

/**
 * Reason for a connection failure
 */
enum class FailedToConnectReason {
    /**
     * General error
     */
    GeneralError,

    /**
     * Pairing failure
     */
    FailedPairing
}
