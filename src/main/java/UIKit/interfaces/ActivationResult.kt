package UIKit.interfaces

/**
 * Outcome of an activation check; every value except Ok is a failure reason.
 */
enum class ActivationResult {
    Ok,
    /**
     * c'est le cert ne peut pas être lu
     */
    CertificateBadOrMalformed,

    /**
     * c'est le cert a expiré
     */
    CertificateExpired,

    /**
     * c'est le cert est pas valable
     */
    CertificateInvalidSignature,

    /**
     * c'est le cert est valable mais pas pour cette application
     */
    CertificateInvalidApp,

    /**
     * c'est le cert est valable mais pas pour cette paire de lunettes
     */
    CertificateInvalidSerial,

    /**
     * la version des lunettes n'est pas suffisante
     */
    CertificateInvalidVersion,

    /**
     * le serveur central n'a pas répondu
     */
    ServerError
}
