/*
 * Receives events and status reports from the glasses, logs them, and passes them on to the SDK's
 * services: the glasses service, sensors service, OTA service, upload manager, auth service and
 * the topmost screen's render controller. Display, charger, touch, proximity and power-button
 * events are forwarded one to one. A system status is compared with the previous one, and changes
 * in its on-off bits are republished through the same single-event methods, so derived events are
 * logged and routed exactly like direct ones. The field sysStatusConnId records which connection
 * already got a full status dump; stop and disconnect reset it. start must run before onProximity,
 * because it sets the sensor service that onProximity uses.
 */
package UIKit.internal.managers

import UIKit.app.EvsApp
import UIKit.app.SDK
import UIKit.app.data.DisplayState
import UIKit.app.data.PowerButtonAction
import UIKit.app.data.ProximityActionType
import UIKit.app.data.TouchDirection
import UIKit.app.global.connectionId
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.DeviceType
import UIKit.app.tech.InputType
import UIKit.app.tech.SystemBit
import UIKit.app.tech.SystemEti
import UIKit.app.tech.SystemStatus
import UIKit.internal.helpers.GlassesErrorCode
import UIKit.internal.helpers.OpCode
import UIKit.internal.helpers.SlotType
import UIKit.internal.services.AuthService
import UIKit.internal.services.BaseService
import UIKit.internal.services.ScreenService
import UIKit.internal.services.SensorsService
import UIKit.services.AppErrorCode

import java.util.HashSet

/**
 * screenSrv is used only to route tick-rate errors, and authService only for handshake results;
 * every other destination is reached through the running SDK instance.
 */
internal class GlassesEventsHandler(var screenSrv: ScreenService, var authService: AuthService) : BaseService() {

    private val TAG = "GlassesEvents"
    /**
     * This is set in start, so calling onProximity before start, either directly or through an
     * on_face change in a system status, throws UninitializedPropertyAccessException.
     */
    private lateinit var sensorService: SensorsService

    /**
     * -1 means no connection has had a full system status logged yet; onSystemStatus compares this
     * value with the global connectionId.
     */
    private var sysStatusConnId: Int = -1

    // running SDK instance, expected to be an EvsApp
    private val sdk: EvsApp
        get() = sdkInstance as EvsApp

    override fun start(options: HashSet<String>) {
        super.start(options)

        // The sensors service is cached once here, while onSystemStatus reads sdk.sensorsService
        // afresh on each call.
        sensorService = sdk.sensorsService

    }

    override fun stop() {
        super.stop()
        // Resetting here makes the next non-tiny system status count as the first, so the full
        // dump and the OTA check run again.
        sysStatusConnId = -1
    }


    fun onDisplayState(state: DisplayState) {
        os?.logger?.log(TAG, "onDisplayState $state")
        // The DisplayState is reduced to a Boolean, and any state other than on is reported as
        // false.
        sdk.glassesService.onDisplayState(state==DisplayState.on)
    }

    fun onChargerConnected(isChargerConnected: Boolean) {
        os?.logger?.log(TAG, "onChargerConnected: $isChargerConnected")
        sdk.glassesService.onChargerStateChanged(isChargerConnected)
    }

    fun onTouch(touch: TouchDirection, timestamp: kotlin.Long) {
        os?.logger?.log(TAG, "onTouch $touch")
        sdk.glassesService.onTouch(touch, timestamp)
    }

    fun onProximity(proximity: ProximityActionType, timestamp: kotlin.Long) {
        os?.logger?.log(TAG, "onProximity $proximity")
        sensorService.onProximity(proximity, timestamp)
    }

    fun onPowerButton(action: PowerButtonAction, timestamp: kotlin.Long) {
        os?.logger?.log(TAG, "onPowerButton $action")
        // Any action other than pressed is reported as not pressed.
        sdk.glassesService.onPowerButton(action==PowerButtonAction.pressed, timestamp)
    }

    override fun onFailedToConnect() {
        // A failed connection attempt clears the same state as a disconnect.
        onDisconnected()
    }

    override fun onDisconnected() {
        sysStatusConnId = -1
    }



    fun onSystemStatus(
        prevSystemStatus: SystemStatus?,
        systemStatus: SystemStatus,
        isTinySystemStatus: kotlin.Boolean,
        timestamp: kotlin.Long
    ) {
        val systemLogger = os?.systemLogger?.logger("SYS")
        val firstOrNewFwVersion = !isTinySystemStatus && (prevSystemStatus == null || sysStatusConnId!=connectionId || prevSystemStatus.fw_version != systemStatus.fw_version)

        if (firstOrNewFwVersion) {
            sysStatusConnId = connectionId
            os?.logger?.log(TAG, "=========   System Status   =========")
            os?.logger?.log(TAG, ": Kotlin version: ${KotlinVersion.CURRENT}")
            os?.logger?.log(TAG, ": Fw Version    : ${systemStatus.fw_version}")
            os?.logger?.log(TAG, ": Fw Version2   : ${systemStatus.fw_version2}")
            os?.logger?.log(TAG, ": Serial        : ${systemStatus.serial}")
            os?.logger?.log(TAG, ": API Version   : ${systemStatus.glassesApiVersion}")
            os?.logger?.log(TAG, ": BLE Version   : ${systemStatus.bleVersion}")
            os?.logger?.log(TAG, ": Auth Epoch Sec: ${systemStatus.authSystemTimeSec}")
            os?.logger?.log(TAG, ": Battery %     : ${systemStatus.batteryPercent}")
            if (SDK.TECH_SUPPORT) {
                os?.logger?.log(TAG, ": Battery mw    : ${systemStatus.battery_mW}")
                os?.logger?.log(TAG, ": fcc mW/H      : ${systemStatus.batteryFCCmWH}")
                os?.logger?.log(TAG, ": bit           : ${systemStatus.bit}")
                os?.logger?.log(TAG, ": systemOnState : ${systemStatus.systemOnState.toString(2)}")
            }
            // These width and height lines are constant text, not values read from systemStatus.
            os?.logger?.log(TAG, ": S_Width       : 640.0")
            os?.logger?.log(TAG, ": S_Height      : 400.0")
            os?.logger?.log(TAG, ": SDK           : $SDK")
            os?.logger?.log(TAG, ": SKU           : ${sdk.sku?.serialDesc()}")


            systemLogger?.log("glassesType", systemStatus.glassesType.toString())
            systemLogger?.log("fw_version", systemStatus.fw_version.toString())
            systemLogger?.log("fw_version2", systemStatus.fw_version2.toString())
            systemLogger?.log("batteryPercent", systemStatus.batteryPercent.toString())
            systemLogger?.log("batteryMv", systemStatus.battery_mW.toString())
            systemLogger?.log("systemOnState", systemStatus.systemOnState.toString())
            systemLogger?.log("bleVersion", systemStatus.bleVersion.toString())
            systemLogger?.log("authSystemTimeSec", systemStatus.authSystemTimeSec.toString())

            systemLogger?.log("SDK", "$SDK")
            // An empty string is logged when no SKU is set.
            systemLogger?.log("SKU", sdk.sku?.serialDesc() ?: "")

        } else {
            os?.logger?.log(TAG, "=========   Periodic System Status (tiny=$isTinySystemStatus)  =========")
            os?.logger?.log(TAG, ": Battery %     : ${systemStatus.batteryPercent}")
            if (SDK.TECH_SUPPORT) {
                os?.logger?.log(TAG, ": Battery mw    : ${systemStatus.battery_mW}")
                os?.logger?.log(TAG, ": fcc mW/H      : ${systemStatus.batteryFCCmWH}")
                os?.logger?.log(TAG, ": bit           : ${systemStatus.bit.toString(2)}")
                os?.logger?.log(TAG, ": systemOnState : ${systemStatus.systemOnState.toString(2)}")
            }

            systemLogger?.log("batteryPercent", systemStatus.batteryPercent.toString())
            systemLogger?.log("batteryMW", systemStatus.battery_mW.toString())
            systemLogger?.log("systemOnState", systemStatus.systemOnState.toString())

        }

        // The BIT section runs only for full statuses, when there is no previous status or the bit
        // field changed; unlike the firmware check, it ignores the connection id. Each set bit is
        // a warning in both loggers, and clear bits are logged only with EXTENDED_LOGS.
        if (!isTinySystemStatus && (prevSystemStatus==null || prevSystemStatus.bit != systemStatus.bit)) {
            if (SDK.TECH_SUPPORT) {
                os?.logger?.log(TAG, "=========   System BIT      =========")
            }

            systemLogger?.log("bit", systemStatus.bit.toString(2))

            for (bit in SystemBit.values()) {
                if (bit.isSet(systemStatus.bit)) {
                    os?.logger?.warning(TAG, "[ERR] $bit")
                    systemLogger?.warning("BIT", "[ERR] $bit")
                } else if (SDK.EXTENDED_LOGS) {
                    os?.logger?.log(TAG, "[OK ] $bit")
                }
            }
        }

        os?.logger?.log(TAG, "=====================================")


        // On-off changes need a previous status, so the first status publishes no derived events.
        // Each of the three flags is compared on its own, so one status can publish up to three
        // events, always in the order charger, display, proximity. Example: charger bit clear
        // before and set now calls onChargerConnected(true).
        if (prevSystemStatus != null && prevSystemStatus.systemOnState != systemStatus.systemOnState) {
            os?.logger?.log(TAG, "sys status: updated on-off state")
            val prevOnOff= prevSystemStatus.systemOnState.toInt()
            val currOnOff = systemStatus.systemOnState.toInt()

            if (InputType.charger_connected.isSet(currOnOff) != InputType.charger_connected.isSet(prevOnOff)) {
                os?.logger?.log(TAG, "sys status: publishing on-off state for charger_connected")
                onChargerConnected(InputType.charger_connected.isSet(currOnOff))
            }
            if (InputType.display.isSet(currOnOff) != InputType.display.isSet(prevOnOff)) {
                os?.logger?.log(TAG, "sys status: publishing on-off state for display")
                onDisplayState(if (InputType.display.isSet(currOnOff)) DisplayState.on else DisplayState.off)
            }
            if (InputType.on_face.isSet(currOnOff) != InputType.on_face.isSet(prevOnOff)) {
                os?.logger?.log(TAG, "sys status: publishing on-off state for on_face")
                onProximity(if (InputType.on_face.isSet(currOnOff)) ProximityActionType.onFace else ProximityActionType.offFace, timestamp)
            }
        }


        // The OTA check runs on a first or new-firmware status, and on every status while an OTA
        // is in progress, so the OTA service can see the new firmware version after the glasses
        // restart.
        if (firstOrNewFwVersion ||
            sdk.otaService.isDuringOta()) {
            // ota service: check glasses state, for example that the new firmware version is running
            sdk.otaService.checkOtaState(systemStatus)
        }

        // The services are notified only after logging and derived events, all with the status
        // timestamp; the Apple notification service is optional and is skipped when absent.
        sdk.glassesService.onNewSystemStatus(timestamp)
        sdk.appleNotificationService?.onNewSystemStatus(timestamp)



        sdk.sensorsService.onSensorStatusChanged()
    }

    /**
     * ETI counters go only to the system logger. Sticky bits reach the main logger as warnings
     * only with TECH_SUPPORT, and the system logger records them with log, not warning.
     */
    fun onSystemEti(systemEti: SystemEti) {
        val systemLogger = os?.systemLogger?.logger("SYS")

        systemLogger?.log("system_eti", systemEti.system_eti.toString())
        systemLogger?.log("display_eti", systemEti.display_eti.toString())
        systemLogger?.log("last_on_time", systemEti.last_on_time.toString())
        systemLogger?.log("num_shutdowns", systemEti.num_shutdowns.toString())
        systemLogger?.log("num_charges", systemEti.num_charges.toString())
        systemLogger?.log("charging_time_mins", systemEti.charging_time_mins.toString())
        systemLogger?.log("sticky_bit", systemEti.sticky_bit.toString(2))
        // Each app usage entry is logged under its index, converted through toInt.
        for (i in 0 until systemEti.app_usages.size) {
            systemLogger?.log("app_usage_$i", systemEti.app_usages[i].toInt().toString())
        }

        if (SDK.TECH_SUPPORT) {
            os?.logger?.log(TAG, "=========   Sticky BIT      =========")
        }
        for (bit in SystemBit.values()) {
            if (bit.isSet(systemEti.sticky_bit)) {
                if (SDK.TECH_SUPPORT) {
                    os?.logger?.warning(TAG, "[ERR] $bit")
                }
                systemLogger?.log("STICKY_BIT", "[ERR] $bit")
            }
        }
        if (SDK.TECH_SUPPORT) {
            os?.logger?.log(TAG, "=====================================")
        }
    }

    /**
     * additionalInfo means something different for each opcode: a device type, a cache slot, cache
     * flags, or a value passed on for OTA and tick-rate handling. Opcodes not listed fall to the
     * empty else branch.
     */
    fun onCommandResult(opCode: OpCode, errorCode: GlassesErrorCode, additionalInfo: kotlin.Byte, timestamp: kotlin.Long) {
        os?.logger?.log(TAG, "onCommandResult: $opCode | $errorCode | additionalInfo: $additionalInfo")

        when  (opCode) {
            OpCode.enableDevice -> {
                // The failure branch below reaches the user only for the display with
                // err_bad_state, reported as a low-battery display error; every other enable
                // failure is only logged.
                val dType = DeviceType(additionalInfo)
                if (errorCode != GlassesErrorCode.no_error) {
                    os?.logger?.error(TAG, "failed to enable device $dType")
                    os?.systemLogger?.logger("SYS")?.error("enableDevice","$opCode-$errorCode for $dType")
                    if (dType == DeviceType.display && errorCode == GlassesErrorCode.err_bad_state) {
                        // tried to enable display, but got "bad state". In order to indicate to user that there is a problem, report it
                        sdk.reportError(AppErrorCode.DisplayErrLowBat, "Can't turn display on. Battery is too low")
                    }
                } else {
                    os?.logger?.debug(TAG, "$dType enabled OK")
                    os?.systemLogger?.logger("SYS")?.log("enableDevice", "$dType enabled OK")
                }
            }

            OpCode.systemInfo -> {
                if (errorCode != GlassesErrorCode.no_error) {
                    os?.logger?.error(TAG, "failed to get system info")
                    os?.systemLogger?.logger("SYS")?.error("systemInfo","$opCode-$errorCode")
                }
            }

            OpCode.loadFont -> {
                // The slot index comes from additionalInfo, and the upload manager gets the
                // success flag whether or not the load failed.
                val slot = additionalInfo.toInt()
                sdk.uploadManager.onCacheResult(SlotType.font, slot, errorCode == GlassesErrorCode.no_error)
            }
            OpCode.loadImage -> {
                val slot = additionalInfo.toInt()
                sdk.uploadManager.onCacheResult(SlotType.image, slot, errorCode == GlassesErrorCode.no_error)
            }
            OpCode.cacheInfo -> {
                if (errorCode != GlassesErrorCode.no_error) {
                    os?.logger?.error(TAG, "clear cache request failed with $errorCode")
                } else {
                    //ok
                    val isClearCacheRequest = additionalInfo.toInt().and(0x10) != 0
                    // The 0x10 bit marks a clear-cache response, and the rest of additionalInfo is
                    // the slot type. Example: 0x12 passes the flag test, and subtracting 0x10
                    // gives slot type 0x02, which is then matched against the SlotType raw values.
                    // Only the matching local cache is cleared. A successful response without the
                    // flag does nothing.
                    if (isClearCacheRequest) {
                        val slotType = (additionalInfo - 0x10).toByte()
                        val ok: kotlin.Boolean
                        if (slotType == SlotType.image.rawValue) {
                            ok = true
                            sdk.uploadManager.imagesCache.clear()
                        } else if (slotType == SlotType.font.rawValue) {
                            ok = true
                            sdk.uploadManager.fontsCache.clear()
                        } else {
                            ok = false
                            os?.logger?.warning(TAG, "invalid slot type in clearCache response: $slotType")
                        }
                        os?.logger?.log(TAG, "Clear cache result: $ok")
                    }
                }
            }

            // A successful otaStart means the install has begun, and a successful otaUpload moves
            // the OTA service to its next section. Failures of either are logged and passed on
            // with the opcode, error and additionalInfo.
            OpCode.otaStart -> {
                if (errorCode != GlassesErrorCode.no_error) {
                    os?.logger?.error(TAG, "onGlassesReportedOtaFailed ${opCode}->$errorCode")
                    os?.systemLogger?.logger("SYS")?.error("ota","$opCode-$errorCode")
                    sdk.otaService.onGlassesReportedOtaFailed(opCode, errorCode, additionalInfo)
                } else {
                    os?.logger?.log(TAG, "onGlassesReportedOtaInstallStarted")
                    sdk.otaService.onGlassesReportedOtaInstallStarted()
                }
            }

            OpCode.otaUpload -> {
                if (errorCode != GlassesErrorCode.no_error) {
                    os?.logger?.error(TAG, "onGlassesReportedOtaFailed ${opCode}->$errorCode")
                    os?.systemLogger?.logger("SYS")?.error("ota","$opCode-$errorCode")
                    sdk.otaService.onGlassesReportedOtaFailed(opCode, errorCode, additionalInfo)
                } else {
                    os?.logger?.log(TAG, "continue with ota upload")
                    sdk.otaService.onSectionUploadCompleted()
                }
            }


            OpCode.handshake -> {
                // The handshake result goes to the auth service whatever the error code, so that
                // service decides on success or failure.
                authService.reportHandshakeResult(opCode, errorCode)
            }

            OpCode.zlibStream -> {
                // corrupted zip stream reported by the glasses:
                // clear the rendering queue
                if (errorCode != GlassesErrorCode.no_error) {
                    // Only an error clears the queue; a successful zlibStream result does nothing.
                    sdk.commService.clearRenderingQueue()
                }
            }

            OpCode.videoPlay,
            OpCode.videoUpload -> {
                if (errorCode != GlassesErrorCode.no_error) {
                    // Both video opcodes share this path, and a failure is reported to the app as
                    // a general error carrying the opcode name.
                    sdk.reportError(AppErrorCode.GeneralError, opCode.toString())
                }
            }


            OpCode.setTickRate -> {
                // The tick-rate result is forwarded whatever the error code, so a topmost screen
                // must exist when this response arrives.
                screenSrv.getTopmostScreen().renderController.reportTickRateError(errorCode, additionalInfo, timestamp)

            }
            else -> {}
        }
    }




}
