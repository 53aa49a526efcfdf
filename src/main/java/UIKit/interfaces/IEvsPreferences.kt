/*
 * Declares persistent settings: the identity of the configured glasses and controller, the
 * rendering center, debug, border and brightness flags, and typed key-value save and load pairs.
 */
package UIKit.interfaces

interface IEvsPreferences {
    /**
     * Identity is written as one id-and-name pair but read back through two separate properties.
     * Both arguments accept null.
     */
    fun setConfiguredGlasses(deviceId: String?, name: String?)
    val configuredGlassesDeviceId: String?
    val configuredGlassesName: String?

    fun setConfiguredController(deviceId: String?, name: String?)
    val configuredControllerDeviceId: String?
    val configuredControllerName: String?

    var renderingCenterY: Float
    var renderingCenterX: Float

    var isDebugLayout: Boolean

    var brightness: Short
    fun isShowBordersActive(): Boolean
    fun setShowBorders(value: Boolean)

    fun saveString(key: String, value : String?)
    fun loadString(key: String) : String?

    fun saveLong(key: String, value : Long)
    /**
     * The numeric and boolean loaders take an explicit defaultValue. The string and byte-array
     * loaders return nullable values instead.
     */
    fun loadLong(key: String, defaultValue: Long) : Long

    fun loadByteArray(key: String): ByteArray?
    fun saveByteArray(key: String, value: ByteArray?)

    fun saveInt(key: String, value : Int)
    fun loadInt(key: String, defaultValue: Int) : Int

    fun saveBool(key: String, value: Boolean)
    fun loadBool(key: String, defaultValue: Boolean) : Boolean

    /**
     * Get the active language
     */
    val language: String

    /**
     * Get the active units system
     */
    val units: String
}
