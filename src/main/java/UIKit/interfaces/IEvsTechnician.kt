package UIKit.interfaces

import UIKit.addons.IEvsAddOn
import UIKit.app.data.GlassesType
import UIKit.app.tech.DeviceType
import UIKit.app.tech.OtaVersion
import UIKit.app.tech.RttInfo
import UIKit.app.tech.SensorCalibrationDataType
import UIKit.app.tech.SystemEti
import UIKit.app.tech.SystemStatus

import java.util.HashMap

// Add-ons may implement this in order to facilitate managing EVS2 technical
// data and parameters.
interface IEvsTechnician: IEvsAddOn
{
    /**
     * Sets the rendering- and BLE communication- tick rates in milliseconds.
     * @param renderingRate Rendering rate in milliseconds.
     * @param bleConnectionRate BLE communication rate in milliseconds.
     */
    fun setTickRate(renderingRate: Short, bleConnectionRate: Short)

    /**
     * Injects the color-OTA version.
     * @param otaVersion The OTA version to set.
     */
    fun injectColorOta(otaVersion: OtaVersion): Unit { }

    /**
     * Returns an embedded list of OTA versions for the provided glasses.
     * @param glasses The glasses type for which to retrieve the OTA versions.
     * @return An embedded list of OTA versions for the provided glasses.
     */
    fun embeddedOtaVersions(glasses: GlassesType): List<OtaVersion>

    /**
     * Requests system information and software version.
     */
    fun requestSystemInfo()
    /**
     * Requests ETI information.
     */
    fun requestEtiInfo()

    /**
     * Requests sensor calibration data from the node.
     * @param dataType The calibration data type.
     */
    fun requestSensorsCalibrationData(dataType: SensorCalibrationDataType)

    /**
     * @return The last received system-status data.
     */
    fun getSystemStatusData(): SystemStatus?
    /**
     * @return The ETI associated with this node.
     */
    fun getLastSystemEtiData(): SystemEti?

    /**
     * Registers the application-extension events.
     * @param listener The object that will receive the application-extension event notifications.
     */
    fun registerAppExtEvents(listener: IEvsTechnicianEvents)
    /**
     * Unregisters the application-extension events.
     * @param listener The object that receives the application-extension event notifications.
     */
    fun unregisterAppExtEvents(listener: IEvsTechnicianEvents)
    /**
     * Controls the automatic screen off when the node is charging.
     * In order to disable it, set this to 0.
     * @param turnOffIntervalMs The turn-off interval in milliseconds.
     */
    fun setAutoScreenOffWhileCharging(turnOffIntervalMs: Long)

    /**
     * @return The automatic screen-off interval while charging, in milliseconds.
     */
    fun getAutoScreenOffWhileCharging(): Long

    /**
     * Executes an EVS2 technical test.
     * @param start True to start the test, false to stop it.
     * @param testName The test name.
     * @param params String test parameters.
     */
    fun execTestWithStringParam(start: Boolean, testName: String, params: String)
    /**
     * Executes an EVS2 technical test.
     * @param start True to start the test, false to stop it.
     * @param testName The test name.
     * @param params Test parameters.
     */
    fun execTest(start: Boolean, testName: String, params: java.util.HashMap<String, String>?)
    /**
     * Queries a running technical test.
     * @param testName The test name.
     * @return True if the test is running, false otherwise.
     */
    fun isTestRunning(testName: String): Boolean

    /**
     * Provides device sensors calibration data.
     * @return Device sensors calibration data.
     */
    fun getSensorsCalibrationData(): ByteArray?

    /**
     * Enables/disables device proximity detection.
     * @param enable Set true to enable, false to disable.
     */
    fun enableProximity(enable: Boolean)

    /**
     * Enables/disables device auto brightness.
     * @param enable Set true to enable, false to disable.
     */
    fun enableAutoBrightness(enable: Boolean)

    /**
     * Enables/disables the device display FPGA.
     * @param enable Set true to enable, false to disable.
     */
    fun enableDisplayFpga(enable: Boolean)

    /**
     * Returns whether the given device is enabled or disabled.
     * @param dType The device type.
     * @return True if enabled, false otherwise.
     */
    fun isDeviceEnabled(dType: DeviceType): Boolean

    /**
     * @return The current build description.
     */
    fun getBuildDescription(): String

    /**
     * Run device check bit.
     * @return String array with device check bit results.
     */
    fun checkBit(): Array<String>

    /**
     * Retrieves LOS data as received from the glasses combined device.
     * @return LOS data as received from the glasses combined device.
     */
    fun getFusedLosRaw(): LosData?

    /**
     * @return LOS initialization result.
     */
    fun getLosInitResult(): Int

    /**
     * Sets LOS user calibration data.
     * @param userCalibrationData User calibration data.
     */
    fun setUserLosCalibrationData(userCalibrationData: ByteArray?)

    /**
     * Registers for raw inertial-sensors event notifications.
     * @param listener The object that will receive the event notifications.
     */
    fun registerRawInertialSensorsEvents(listener: IEvsRawInertialSensorsEvents)

    /**
     * Unregisters from raw inertial-sensors event notifications.
     * @param listener The object that receives the event notifications.
     */
    fun unregisterRawInertialSensorsEvents(listener: IEvsRawInertialSensorsEvents)

    /**
     * Measures the current rendering using RTTI and provides an RttInfo class.
     * @param onRttiArrived A lambda which is invoked when the RTTI data arrives.
     */
    fun rttMeasureDrawOnce(onRttiArrived: (RttInfo) -> Unit)

    /**
     * Runs a device GEN Interface command received from an external GEN Interface client.
     * @param command The command to run.
     * @return True on success, false otherwise.
     */
    fun runCommand(command: String): Boolean
}
