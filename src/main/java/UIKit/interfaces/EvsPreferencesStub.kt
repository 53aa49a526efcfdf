package UIKit.interfaces

internal class EvsPreferencesStub : IEvsPreferences {
    override fun setConfiguredGlasses(deviceId: String?, name: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Even reading this property throws, so code that only queries the configured glasses cannot
     * run against this stub.
     */
    override val configuredGlassesDeviceId: String?
        get() = TODO("Not yet implemented")
    override val configuredGlassesName: String?
        get() = TODO("Not yet implemented")

    override fun setConfiguredController(deviceId: String?, name: String?) {
        TODO("Not yet implemented")
    }

    override val configuredControllerDeviceId: String?
        get() = TODO("Not yet implemented")
    override val configuredControllerName: String?
        get() = TODO("Not yet implemented")

    /**
     * The setters throw as well, and there is no backing field. Assigning a rendering center fails
     * before any value is kept.
     */
    override var renderingCenterY: Float
        get() = TODO("Not yet implemented")
        set(value) = TODO("Not yet implemented")
    override var renderingCenterX: Float
        get() = TODO("Not yet implemented")
        set(value) = TODO("Not yet implemented")
    override var isDebugLayout: Boolean
        get() = TODO("Not yet implemented")
        set(value) = TODO("Not yet implemented")


    override var brightness: Short
        get() = TODO("Not yet implemented")
        set(value) = TODO("Not yet implemented")

    override fun isShowBordersActive(): Boolean {
        TODO("Not yet implemented")
    }

    override fun setShowBorders(value: Boolean) {
        TODO("Not yet implemented")
    }

    override fun saveString(key: String, value: String?) {
        TODO("Not yet implemented")
    }

    override fun loadString(key: String): String? {
        TODO("Not yet implemented")
    }

    override fun saveLong(key: String, value: Long) {
        TODO("Not yet implemented")
    }

    /**
     * The defaultValue is never returned here. The call throws whether or not the key exists, and
     * the other typed loaders do the same.
     */
    override fun loadLong(key: String, defaultValue: Long): Long {
        TODO("Not yet implemented")
    }

    override fun loadByteArray(key: String): ByteArray? {
        TODO("Not yet implemented")
    }

    override fun saveByteArray(key: String, value: ByteArray?) {
        TODO("Not yet implemented")
    }

    override fun saveInt(key: String, value: Int) {
        TODO("Not yet implemented")
    }

    override fun loadInt(key: String, defaultValue: Int): Int {
        TODO("Not yet implemented")
    }

    override fun saveBool(key: String, value: Boolean) {
        TODO("Not yet implemented")
    }

    override fun loadBool(key: String, defaultValue: Boolean): Boolean {
        TODO("Not yet implemented")
    }

    override val language: String
        get() = TODO("Not yet implemented")
    override val units: String
        get() = TODO("Not yet implemented")
}
