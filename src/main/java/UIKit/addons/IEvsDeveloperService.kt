package UIKit.addons

import UIKit.services.IEvsOtaAvailableHandler
import UIKit.services.IEvsOtaEventsHandler
import UIKit.services.OtaErrorCode

/**
 * Provides developer-related services and functionalities.
 *
 * Debugging, developer / QA related tools you probably won't use in release.
 */
interface IEvsDeveloperService: IEvsAddOn {

    /**
     * Toggles the active status of the borders for debugging purposes.
     */
    fun setShowBorders(value: Boolean)

    /**
     * Reports the flag last passed to setShowBorders, so callers can toggle it without keeping
     * their own copy.
     */
    fun isShowBordersActive(): Boolean

    /**
     * Set to `true` shows element's borders.
     */
    var isDebugLayout: Boolean

    /**
     * Forces the system to use the debug log level.
     */
    var isDebugLogLevel: Boolean

    /**
     * Starts the OTA (Over-The-Air) simulation to provide feedback from developer's perspective.
     *
     * It allows developers to simulate the OTA update process on the device.
     *
     * @param otaAvailableHandler The OTA available handler to be used during the simulation.
     * @param otaProcessHandler The OTA events handler to be used during the simulation.
     * @return A boolean indicating whether the OTA simulation was successfully started.
     */
    fun startOtaSimulationEnvironment(otaAvailableHandler: IEvsOtaAvailableHandler, otaProcessHandler: IEvsOtaEventsHandler): Boolean

    /**
     * Starts the OTA simulation.
     *
     * @param simResult The result of the OTA simulation. Null to simulate an Ota update.
     * @return True if the OTA simulation is successfully started, false otherwise.
     */
    fun startOtaSim(simResult: OtaErrorCode?): Boolean
}
