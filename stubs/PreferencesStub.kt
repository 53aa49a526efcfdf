// Stand-in for the phone platform's persistent preferences: kept in memory for the life of the
// object.
package stubs

import UIKit.interfaces.IEvsPreferences

/**
 * Values live only in this object's map, so none of them outlast the instance, unlike the
 * persistent preferences it stands in for, which keep them between runs.
 */
class PreferencesStub : IEvsPreferences {
    private val values = HashMap<String, Any?>()

    override fun setConfiguredGlasses(deviceId: String?, name: String?) {
        values["glassesId"] = deviceId
        values["glassesName"] = name
    }
    override val configuredGlassesDeviceId get() = values["glassesId"] as String?
    override val configuredGlassesName get() = values["glassesName"] as String?

    override fun setConfiguredController(deviceId: String?, name: String?) {
        values["controllerId"] = deviceId
        values["controllerName"] = name
    }
    override val configuredControllerDeviceId get() = values["controllerId"] as String?
    override val configuredControllerName get() = values["controllerName"] as String?

    override var renderingCenterY: Float
        get() = values["centerY"] as Float? ?: -1f
        set(value) { values["centerY"] = value }
    override var renderingCenterX: Float
        get() = values["centerX"] as Float? ?: -1f
        set(value) { values["centerX"] = value }
    override var isDebugLayout: Boolean
        get() = loadBool("debugLayout", false)
        set(value) = saveBool("debugLayout", value)
    override var brightness: Short
        get() = values["brightness"] as Short? ?: 200
        set(value) { values["brightness"] = value }
    override fun isShowBordersActive() = loadBool("showBorders", false)
    override fun setShowBorders(value: Boolean) = saveBool("showBorders", value)

    override fun saveString(key: String, value: String?) { values[key] = value }
    override fun loadString(key: String) = values[key] as String?
    override fun saveLong(key: String, value: Long) { values[key] = value }
    override fun loadLong(key: String, defaultValue: Long) = values[key] as Long? ?: defaultValue
    override fun loadByteArray(key: String) = (values[key] as ByteArray?)?.copyOf()
    override fun saveByteArray(key: String, value: ByteArray?) { values[key] = value?.copyOf() }
    override fun saveInt(key: String, value: Int) { values[key] = value }
    override fun loadInt(key: String, defaultValue: Int) = values[key] as Int? ?: defaultValue
    override fun saveBool(key: String, value: Boolean) { values[key] = value }
    override fun loadBool(key: String, defaultValue: Boolean) = values[key] as Boolean? ?: defaultValue

    override val language = "en"
    override val units = "metric"
}
