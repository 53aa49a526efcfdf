/*
 * Pairs an activation result with token claims and an API token, and formats them as a string.
 */
package UIKit.interfaces

class EvsApiTokenClaimsResult(
    var result: ActivationResult = ActivationResult.ServerError,
    var claims : EvsApiTokenClaims
) {
    var apiToken = ""

    override fun toString(): String {
        var scopeStr = "empty"
        if(claims.scopes.isNotEmpty()){
            // Folds from the first scope, so ["a","b","c"] becomes "a,b;" and then "a,b;,c;".
            scopeStr = claims.scopes.reduce { acc, s -> "$acc,${s};"}
        }
        return "EvsApiTokenClaimsResult->  res:${result} claims:[scope=$scopeStr]"
    }
}
