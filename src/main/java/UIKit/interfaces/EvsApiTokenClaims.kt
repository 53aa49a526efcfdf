/*
 * Holds the claims of an API token. Scopes are exposed read-only and are replaced by splitting a
 * comma-separated string, so "a,b" gives two entries.
 */
package UIKit.interfaces

class EvsApiTokenClaims() {
    val scopes : Array<String> get() = _scopes
    private var _scopes = arrayOf<String>()

    /**
     * set & unserialize scopes
     */
    fun setAndParseScope(scope:String) {
        _scopes = scope.split(',').toTypedArray()
    }

    var appType : String? = null
    /**
     * tokens ID
     */
    var id : String = ""

    var appNamespace : String? = null
}
