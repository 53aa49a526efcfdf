/*
 * Pairs an activation result with glasses claims. toString shows the namespace, serial and
 * expiration timestamp, but not the certificate bytes or the app version.
 */
package UIKit.interfaces

class EvsGlassesClaimsResult(
    var result: ActivationResult = ActivationResult.ServerError,
    var claims : EvsGlassesClaims
) {
    override fun toString(): String {
        return "EvsGlassesClaimsResult->  res:${result} claims:[namespace=${claims.appNamespace},serial=${claims.glassesSerial},expirationTimestamp=${claims.expirationTimestamp}]"
    }
}
