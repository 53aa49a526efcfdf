/*
 * Simulates an over-the-air firmware update for connected glasses, advancing one step per system
 * tick through SimStage. startOtaSim resets any earlier run and arms Notify, and the next tick
 * reports an available version. startOtaProcess then shows the OTA screen and requests a start;
 * later ticks run two upload passes, then an install that asks the comm service to reconnect. A
 * tick after that reconnect has dropped the link completes the install. stopOtaInternal returns
 * everything to Idle on completion, on failure, on an unexpected disconnect and on stop.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.data.GlassesType
import UIKit.app.global.READY
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.SystemStatus
import UIKit.internal.ui.OtaScreen
import UIKit.services.IEvsOtaAvailableHandler
import UIKit.services.IEvsOtaEventsHandler
import UIKit.services.OtaErrorCode
import kotlin.math.min

class OtaSimService : BaseService(), IEvsOtaInternalService {
    private val TAG = "OtaServiceSim"
    private var otaProcessHandler: IEvsOtaEventsHandler? = null
    private var otaAvailableHandler: IEvsOtaAvailableHandler? = null

    /**
     * Declaration order matters: isDuringOta compares stages by ordinal, so every stage declared
     * after Notified counts as an update in progress.
     */
    private enum class SimStage {
        Idle,
        Notify,
        Notified,
        StartRequested,
        Upload1,
        Upload2,
        Installing,
        WaitingForConnect,
    }
    private var simStage = SimStage.Idle

    /**
     * Upload percentage from 0 to 100, reset to 0 between the two upload passes.
     */
    private var progress = 0
    // Error to simulate during upload; null simulates a successful update
    private var simResult: OtaErrorCode? = null
    // Set once the reconnect asked for by the install has dropped the link
    private var installDisconnected = false

    init {
        os.logger?.log(TAG, "creating..")
    }

    override fun stop() {
        super.stop()
        os.logger?.log(TAG, "stopping..")
        stopOtaInternal()
    }
    override fun onDisconnected() {
        os.logger?.log(TAG, "onDisconnected: $simStage")
        // In WaitingForConnect a disconnect is the expected result of the reconnect, so it is only
        // recorded and not treated as a failure.
        if (simStage == SimStage.WaitingForConnect) installDisconnected = true
        if (isDuringOta() && simStage != SimStage.WaitingForConnect) {
            otaProcessHandler?.onOtaFailed(OtaErrorCode.Disconnected, "SIM: Disconnected from glasses")
            stopOtaInternal()
        }
    }

    override fun onFailedToConnect() {}

    override fun onSystemTick(timestamp: Long) {
        if (!READY) return

        when (simStage) {
            SimStage.Notify -> {
                // The reported version is the glasses' firmware version plus one, or 0 when no
                // system status has been received.
                val ver = embeddedOtaVersions(GlassesType.color)
                simStage = SimStage.Notified
                os.logger?.log(TAG, simStage.toString())
                otaAvailableHandler?.onOtaAvailable(ver[0])
            }
            SimStage.StartRequested -> {
                otaProcessHandler?.onOtaStarted(2)
                simStage = SimStage.Upload1
                os.logger?.log(TAG, simStage.toString())
            }
            SimStage.Upload1 -> {
                // Steps of 5 give 20 ticks per pass, and min keeps the value capped at 100.
                progress = min(progress + 5, 100)
                otaProcessHandler?.onOtaProgress(progress)
                otaScreen.setProgress(progress)
                if (progress == 100) {
                    // Resetting here makes the second pass restart from 0 instead of finishing
                    // immediately.
                    progress = 0
                    simStage = SimStage.Upload2
                    os.logger?.log(TAG, simStage.toString())
                }
            }
            SimStage.Upload2 -> {
                progress = min(progress + 5, 100)
                otaProcessHandler?.onOtaProgress(progress)
                otaScreen.setProgress(progress)
                if (simResult == null) {
                    if (progress == 100) {
                        otaScreen.text.setText("Verifying update and installing ...")
                        otaProcessHandler?.onOtaUploadCompleted()
                        simStage = SimStage.Installing
                        os.logger?.log(TAG, simStage.toString())
                    }
                } else if (progress >= 30) {
                    otaProcessHandler?.onOtaFailed(simResult!!, "SIM: err=$simResult")
                    stopOtaInternal()
                }
            }
            SimStage.Installing -> {
                otaProcessHandler?.onOtaInstallStarted()
                otaScreen.text.setText("Installing")
                simStage = SimStage.WaitingForConnect
                // Cleared so that only a disconnect occurring after this reconnect request can
                // complete the install.
                installDisconnected = false
                os.logger?.log(TAG, simStage.toString())
                (sdkInstance as EvsApp).commService.reconnect()
            }
            SimStage.WaitingForConnect -> {
                // The tick returns early unless READY, so a tick here after the reconnect dropped
                // the link means the link is back and installation counts as complete.
                if (installDisconnected) {
                    otaProcessHandler?.onOtaInstallCompleted()
                    stopOtaInternal()
                }
            }
            else -> { }
        }
    }

    override fun checkOtaState(systemStatus: SystemStatus) {}

    override fun startOtaProcess() {
        // Ignored while not READY or while a run is past Notified, so it also works from Idle
        // without a prior notification.
        if (!READY || isDuringOta()) return

        simStage = SimStage.StartRequested
        progress = 0
        (sdkInstance as EvsApp).screenService.addScreenInternal(otaScreen, true)
        (sdkInstance as EvsApp).displayService.turnDisplayOn()
        // The list always holds one element, so last() is the same value that was notified.
        otaScreen.text.setText("Uploading firmware v" + embeddedOtaVersions(GlassesType.color).last() + " (1/1)")
        otaScreen.setProgress(0)
    }

    override fun overrideOtaProcessHandler(handler: IEvsOtaEventsHandler) {
        otaProcessHandler = handler
    }

    override fun overrideOtaAvailableHandler(handler: IEvsOtaAvailableHandler) {
        otaAvailableHandler = handler
    }

    override fun isDuringOta(): Boolean {
        // Idle, Notify and Notified return false; every later stage returns true.
        return simStage > SimStage.Notified
    }

    override fun embeddedOtaVersions(glasses: GlassesType): List<Int> {
        val ss = (sdkInstance as EvsApp).systemStatusData
        return if (ss != null)
            // A one-element list whatever glasses type is passed.
            arrayListOf(ss.fw_version + 1)
        else
            arrayListOf(0)
    }

    override fun restoreOtaDefaultHandlers() {}

    /**
     * Null when no system status is available; otherwise the same firmware version plus one.
     */
    override fun getAvailableOta(): Int? {
        val ss = (sdkInstance as EvsApp).systemStatusData
        return if (ss != null)
            ss.fw_version + 1
        else
            null
    }

    override fun pauseOtaAvailableNotification(shouldPause: Boolean) {}

    override fun isOtaAvailableNotificationPaused(): Boolean = false

    /**
     * A single screen instance is reused across runs: startOtaProcess adds it and stopOtaInternal
     * removes it.
     */
    private val otaScreen = OtaScreen()

    fun startOtaSim(simResult: OtaErrorCode?): Boolean {
        // Runs before the checks, so even a refused start leaves the stage Idle and the screen
        // removed.
        stopOtaInternal()

        if (!READY) return false
        if (!(sdkInstance as EvsApp).commService.isConnected()) return false

        this.simStage = SimStage.Notify
        os.logger?.log(TAG, "---- startOtaSim | $simStage | $simResult")
        this.simResult = simResult
        return true
    }

    /**
     * simResult and both handlers are left unchanged; only the stage, the progress and the screen
     * are reset.
     */
    private fun stopOtaInternal() {
        simStage = SimStage.Idle
        progress = 0
        (sdkInstance as EvsApp).screenService.removeScreenInternal(otaScreen, true)
        os.logger?.log(TAG, "---- stopOtaInternal | $simStage")
    }
}
