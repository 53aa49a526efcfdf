package UIKit.interfaces

/**
 * Certificate data and metadata for the glasses running this app's namespace.
 */
class EvsGlassesClaims {

    /**
     * Certificat des lunettes
     */
    var glassesCertificate: ByteArray = ByteArray(0)

    /**
     * namespace of current application
     */
    var appNamespace: String = ""

    /**
     * Numéro de série des lunettes au moment de création de ce cartificat
     */
    var glassesSerial: String = ""

    /**
     * Timestamp d'expiration de certificat des lunettes
     * -1 si pas de limite
     */
    var expirationTimestamp: Long = -1;

    /**
     * App version on the server side for this namespace
     */
    var appVersion: String = "";
}
