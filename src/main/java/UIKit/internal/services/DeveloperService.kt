/*
 * Developer toggles and OTA simulation. Each setter writes the shared global flag and persists it
 * to preferences. The layout and border flags also invalidate the next draw so the change appears
 * on screen, and the log-level flag switches both loggers' debug mode.
 * startOtaSimulationEnvironment installs a simulated OTA service with the given handlers, and
 * startOtaSim runs a simulated update only while that service is installed and no OTA is in
 * progress.
 */
package UIKit.internal.services

import UIKit.addons.IEvsDeveloperService
import UIKit.app.EvsApp
import UIKit.app.global.isDebugLayout as debugLayoutGlobal
import UIKit.app.global.isDebugLogLevel as debugLogLevelGlobal
import UIKit.app.global.isShowBorders
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.services.IEvsOtaAvailableHandler
import UIKit.services.IEvsOtaEventsHandler
import UIKit.services.OtaErrorCode

internal class DeveloperService: IEvsDeveloperService {
    override var isDebugLayout: Boolean get() = debugLayoutGlobal

    set(debugLayout) {
        debugLayoutGlobal = debugLayout
        os.preferences.isDebugLayout = debugLayout
        (sdkInstance as EvsApp).screenService.invalidateNextDraw()
        os.logger?.log(TAG, "setDebugLayout $debugLayout")
    }

    override fun isShowBordersActive(): Boolean = isShowBorders

    override fun setShowBorders(value: Boolean) {
        isShowBorders = value
        os.preferences.setShowBorders(value)
        (sdkInstance as EvsApp).screenService.invalidateNextDraw()
        os.logger?.log(TAG, "setShowBorders $value")
    }

    override var isDebugLogLevel: Boolean
        get() = debugLogLevelGlobal
        set(debugLogLevel) {
        debugLogLevelGlobal = debugLogLevel
        os.preferences.saveBool("debugLogLevel", debugLogLevel)
        // isDebugLogLevel reads back the global set just above, so both loggers get the new value.
        os.logger?.setDebugMode(isDebugLogLevel)
        os.systemLogger?.setDebugMode(isDebugLogLevel)
        os.logger?.log(TAG, "debugLogLevel $debugLogLevel")
    }


    override fun startOtaSimulationEnvironment(
        otaAvailableHandler: IEvsOtaAvailableHandler,
        otaProcessHandler: IEvsOtaEventsHandler
    ): Boolean {
        // A second call returns false and keeps the handlers from the first call.
        if ((sdkInstance as EvsApp).otaService is OtaSimService) { return false }

        val srv = OtaSimService()
        srv.overrideOtaAvailableHandler(otaAvailableHandler)
        srv.overrideOtaProcessHandler(otaProcessHandler)
        (sdkInstance as EvsApp).replaceOtaService(srv)
        os.logger?.log(TAG, "startOtaSimulationEnvironment")
        return true
    }

    override fun startOtaSim(simResult: OtaErrorCode?): Boolean {
        // An OTA already in progress is rejected before checking that the simulated service is
        // installed.
        if ((sdkInstance as EvsApp).otaService.isDuringOta()) { return false }
        if (!((sdkInstance as EvsApp).otaService is OtaSimService)) { return false }
        os.logger?.log(TAG, "startOtaSim $simResult")
        // The result is whatever the simulated service's startOtaSim returns for the given code,
        // which may be null.
        return ((sdkInstance as EvsApp).otaService as OtaSimService).startOtaSim(simResult)
    }

    override val addOnName: String get() = "EVS_ADDON_DEVELOPER"

    companion object {
        private const val TAG = "DeveloperService"
    }
}
