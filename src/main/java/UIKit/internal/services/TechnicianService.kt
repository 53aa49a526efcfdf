/*
 * Exposes technician-level controls of the SDK by forwarding each call to the EvsApp held in
 * sdkInstance and to its OTA, sensors, screen, display and tests services. Most calls first check
 * the global READY flag and SDK.TECH_SUPPORT. When a check fails they return quietly, or return
 * null, false, -1, 0L or an empty result; which checks apply differs from method to method. Device
 * commands go through addToCanvasSendIfNeeded with a send priority, while getters read values held
 * by EvsApp or its services. Listeners kept in techListeners receive resource CRC errors and
 * calibration data through the internal fan-out methods, and stop empties that set.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.SDK
import UIKit.app.data.GlassesType
import UIKit.app.data.SafeListeners
import UIKit.app.global.READY
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.DeviceType
import UIKit.app.tech.OtaVersion
import UIKit.app.tech.RttInfo
import UIKit.app.tech.SensorCalibrationDataType
import UIKit.app.tech.SystemEti
import UIKit.app.tech.SystemStatus
import UIKit.interfaces.IEvsRawInertialSensorsEvents
import UIKit.interfaces.IEvsTechnician
import UIKit.interfaces.IEvsTechnicianEvents
import UIKit.interfaces.LosData
import UIKit.interfaces.SendPriority
import UIKit.internal.helpers.SlotType

internal class TechnicianService() : IEvsTechnician {

    private val TAG = "TechnicianService"

    /**
     * Fixed name under which this add-on identifies itself; the getter builds no state and returns
     * the same text on every read.
     */
    override val addOnName: String get() {
        return "EVS_ADDON_TECH"
    }

    /**
     * Technician event listeners, filled only through registerAppExtEvents and emptied by stop.
     */
    internal val techListeners = SafeListeners<IEvsTechnicianEvents>()

    override fun setTickRate(renderingRate: Short, bleConnectionRate: Short) {
        // Before READY or without tech support the request is dropped, not queued for later.
        if (!READY || !SDK.TECH_SUPPORT) return
        os.logger?.log(TAG, "setTickRate: $renderingRate")
        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.Critical) { it.setTickRate(renderingRate, bleConnectionRate) }
    }

    /**
     * An OTA already in progress makes the call a no-op. Otherwise the version is stored as the
     * one to install before it is announced, so the file is in place when onOtaAvailable runs.
     */
    override fun injectColorOta(otaVersion: OtaVersion) {
        if (!READY || !SDK.TECH_SUPPORT) return
        // ask if we already during an OTA
        if ((sdkInstance as EvsApp).otaService.isDuringOta()) return

        // set the OTA file for the device
        (sdkInstance as EvsApp).otaService.setOtaToInstall(otaVersion)

        // announce the available OTA version
        (sdkInstance as EvsApp).otaService.onOtaAvailable(otaVersion.version)
    }

    /**
     * Loads all OTA metadata from resources and keeps entries whose color part is present and
     * valid. A null color makes the check null rather than true, so that entry is dropped. With
     * tech support off the list is empty.
     */
    override fun embeddedOtaVersions(glasses: GlassesType): List<OtaVersion> {
        if (!SDK.TECH_SUPPORT) return emptyList()
        // get all tags from meta data
        var tags = ArrayList<OtaVersion>()
        os.resources.loadOtasMetaData(tags)

        // keep only versions with a valid color OTA
        return tags.filter {
            it.color?.isValid == true
        }.toMutableList()
    }

    override fun requestSystemInfo() {
        if (!READY || !SDK.TECH_SUPPORT) return
        (sdkInstance as EvsApp).requestSystemInfoInternal()
    }

    /**
     * The raw sensor registration, the RTT measurement and runCommand run without any READY or
     * tech-support check.
     */
    override fun registerRawInertialSensorsEvents(listener: IEvsRawInertialSensorsEvents) {
        (sdkInstance as EvsApp).sensorsService.registerRawInertialSensorsEvents(listener)
    }

    override fun unregisterRawInertialSensorsEvents(listener: IEvsRawInertialSensorsEvents) {
        (sdkInstance as EvsApp).sensorsService.unregisterRawInertialSensorsEvents(listener)
    }

    override fun rttMeasureDrawOnce(onRttiArrived: (RttInfo) -> Unit) {
        (sdkInstance as EvsApp).screenService.rttMeasureDrawOnce(onRttiArrived)
    }

    /**
     * Only the exact text clearCache is recognised; it asks the screen service to clear every slot
     * type and returns true. Any other text, an empty one included, does nothing and returns
     * false.
     */
    override fun runCommand(command: String): Boolean {

        when (command) {
            "clearCache" -> {
                (sdkInstance as EvsApp).screenService.clearCacheRequest(SlotType.all)
                return true
            }
        }
        return false
    }

    /**
     * Sent with SendPriority.High, whereas setTickRate uses Critical.
     */
    override fun requestEtiInfo() {
        if (!READY || !SDK.TECH_SUPPORT) return
        os.logger?.log(TAG, "requestEtiInfo")
        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) { it.requestEtiInfo() }
    }

    override fun requestSensorsCalibrationData(dataType: SensorCalibrationDataType) {
        if (!READY || !SDK.TECH_SUPPORT) return
        os.logger?.log(TAG, "requestSensorsCalibrationData: $dataType")
        // An inertial request asks the sensors service for calibration data, while a proximity
        // request instead turns on proximity raw data; any other type is ignored.
        when (dataType) {
            SensorCalibrationDataType.inertial -> (sdkInstance as EvsApp).sensorsService.requestSensorsCalibrationData()
            SensorCalibrationDataType.proximity -> (sdkInstance as EvsApp).sensorsService.enableProximityRawData(enable = true)
            else -> {}
        }
    }

    /**
     * Returns null when not ready or tech support is off; otherwise returns whatever status EvsApp
     * currently holds.
     */
    override fun getSystemStatusData(): SystemStatus? {
        if (!READY || !SDK.TECH_SUPPORT) return null
        return (sdkInstance as EvsApp).systemStatusData
    }

    override fun getLastSystemEtiData(): SystemEti? {
        if (!READY || !SDK.TECH_SUPPORT) return null
        return (sdkInstance as EvsApp).lastSystemEtiData
    }

    /**
     * A registration made before READY is silently lost, so listeners must be added once the SDK
     * is ready; unregistering is gated the same way.
     */
    override fun registerAppExtEvents(listener: IEvsTechnicianEvents) {
        if (!READY || !SDK.TECH_SUPPORT) return
        techListeners.add(listener)
    }

    override fun unregisterAppExtEvents(listener: IEvsTechnicianEvents) {
        if (!READY || !SDK.TECH_SUPPORT) return
        techListeners.remove(listener)
    }

    override fun setAutoScreenOffWhileCharging(turnOffIntervalMs: Long) {
        if (!SDK.TECH_SUPPORT) return
        (sdkInstance as EvsApp).displayService.setAutoScreenOffWhileCharging(turnOffIntervalMs)
    }

    /**
     * Returns 0L when tech support is off; neither this getter nor its setter checks READY.
     */
    override fun getAutoScreenOffWhileCharging(): Long {
        if (!SDK.TECH_SUPPORT) return 0L
        return (sdkInstance as EvsApp).displayService.autoScreenOffDuringChargeIntervalMs
    }

    /**
     * Both test entry points forward to testsHandler; this one takes params as one string,
     * execTest takes a nullable map.
     */
    override fun execTestWithStringParam(start: Boolean, testName: String, params: String) {
        if (!SDK.TECH_SUPPORT) return
        (sdkInstance as EvsApp).testsHandler.execTestWithParams(start, testName, params)
    }

    override fun execTest(start: Boolean, testName: String, params: HashMap<String, String>?) {
        if (!SDK.TECH_SUPPORT) return
        (sdkInstance as EvsApp).testsHandler.execTest(start, testName, params)
    }

    override fun isTestRunning(testName: String): Boolean {
        if (!SDK.TECH_SUPPORT) return false
        return (sdkInstance as EvsApp).testsHandler.isTestRunning(testName)
    }

    override fun getSensorsCalibrationData(): ByteArray? {
        if (!READY || !SDK.TECH_SUPPORT) return null
        return (sdkInstance as EvsApp).sensorsService.sensorsCalibData
    }

    override fun enableProximity(enable: Boolean) {
        if (!SDK.TECH_SUPPORT) return
        (sdkInstance as EvsApp).sensorsService.enableProximity(enable)
    }

    /**
     * Auto brightness and display FPGA need READY, while enableProximity above needs only tech
     * support.
     */
    override fun enableAutoBrightness(enable: Boolean) {
        if (!READY || !SDK.TECH_SUPPORT) return
        (sdkInstance as EvsApp).sensorsService.enableAutoBrightness(enable)
    }

    override fun enableDisplayFpga(enable: Boolean) {
        if (!READY || !SDK.TECH_SUPPORT) return
        (sdkInstance as EvsApp).sensorsService.enableDisplayFpga(enable)
    }

    override fun isDeviceEnabled(dType: DeviceType): Boolean {
        if (!READY || !SDK.TECH_SUPPORT) return false
        return (sdkInstance as EvsApp).sensorsService.isDeviceEnabled(dType)
    }

    /**
     * Reads the build description from resources with no READY or tech-support check.
     */
    override fun getBuildDescription(): String {
        return os.resources.buildDescription
    }

    /**
     * Collects the names of sticky-bit entries whose flag is set and whose type is critical. For
     * example, of (A,true) critical, (B,true) non-critical and (C,false) critical, only A is
     * returned. Before READY or without ETI data the array is empty, and tech support is not
     * checked.
     */
    override fun checkBit(): Array<String> {
        val res = ArrayList<String>()
        if (!READY) return res.toTypedArray()
        (sdkInstance as EvsApp).lastSystemEtiData?.getStickyBit()?.forEach {
            if (it.second && it.first.isCritical()) res.add(it.first.name)
        }
        return res.toTypedArray()
    }

    override fun getFusedLosRaw(): LosData? {
        if (!READY || !SDK.TECH_SUPPORT) return null
        return (sdkInstance as EvsApp).sensorsService.getFusedLosRaw()
    }

    /**
     * -1 marks the not-ready or unsupported case; any other value comes straight from the sensors
     * service.
     */
    override fun getLosInitResult(): Int {
        if (!READY || !SDK.TECH_SUPPORT) return -1
        return (sdkInstance as EvsApp).sensorsService.getLosInitResult()
    }

    override fun setUserLosCalibrationData(userCalibrationData: ByteArray?) {
        if (!SDK.TECH_SUPPORT) return
        (sdkInstance as EvsApp).sensorsService.setUserCalibrationData(userCalibrationData)
    }

    /**
     * After this, events reach no one until listeners register again.
     */
    internal fun stop() {
        techListeners.clear()

    }

    /**
     * Fans a resource CRC error out to every registered technician listener.
     */
    internal fun onResourceCrcError() {
        techListeners.forEach { it.onResourceCrcError() }
    }

    /**
     * Hands the calibration data and its type to every registered technician listener.
     */
    internal fun onSensorsCalibrationData(type: SensorCalibrationDataType, data: ByteArray) {
        techListeners.forEach { it.onSensorsCalibrationData(type, data) }
    }

}
