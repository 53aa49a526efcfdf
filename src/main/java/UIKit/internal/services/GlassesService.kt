/*
 * Tracks the connected glasses for app code: battery percentage and level, charger state, identity
 * (serial, firmware, frame size) and power-button gestures. Hardware events arrive through the
 * internal on* methods, update local state or the battery manager, and are passed to registered
 * IEvsGlassesEvents listeners. Power-button press timestamps are shared between onPowerButton,
 * which sets and clears them, and onSystemTick, which turns a held button into long-press and
 * shutdown actions. Power usage is smoothed across system status reports and kept in preferences,
 * so the remaining-time estimate keeps its learned value across restarts.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.data.BatteryLevel
import UIKit.app.data.DisplayState
import UIKit.app.data.FrameSize
import UIKit.app.data.GlassesType
import UIKit.app.data.PowerButtonAction
import UIKit.app.data.SafeListeners
import UIKit.app.data.TouchDirection
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.DeviceType
import UIKit.app.tech.InputType
import UIKit.internal.helpers.Sku
import UIKit.internal.managers.BatteryManager
import UIKit.internal.ui.GoodbyeMessage
import UIKit.services.IEvsGlassesEvents
import UIKit.services.IEvsGlassesStateService
import java.util.HashSet
import kotlin.math.max

internal class GlassesService: BaseService(),IEvsGlassesStateService {
    private val TAG = "GlassesService"
    private val PREF_KEY_POWER_USAGE = "systemPowerUsage"
    /**
     * Power usage in mW; only values strictly between MIN_POWER_USAGE and MAX_POWER_USAGE are
     * kept, and anything else falls back to this default.
     */
    private val DEFAUT_POWER_USAGE = 135f
    private val MAX_POWER_USAGE =  250f
    private var MIN_POWER_USAGE =  0f
    private val listeners = SafeListeners<IEvsGlassesEvents>()
    private val batManager = BatteryManager()
    /**
     * Timestamp of the current press, or 0 when no press is pending; it is cleared on release,
     * once its action fires, and on disconnect.
     */
    private var powerButtonLongPressStartTs = 0L
    private var powerButtonVeryLongPressStartTs = 0L
    private var systemPowerUsage = DEFAUT_POWER_USAGE
    private var estimatedRemainingTimeMin = 0f
    private var lastEstimatedCalcMs = 0L // 0 means "not set"

    override fun start(options: HashSet<String>) {
        super.start(options)
        // The battery manager switches modes only when this flag is in the options; otherwise it
        // keeps its default reporting.
        if (options.contains("MeasuredBatteryReporting")) {
            os.logger?.log("BatteryCalculator", "using MeasuredBatteryReporting")
            batManager.useRealPercentage()
        }
        // load stored power usage (saved as mW * 1000)
        systemPowerUsage = os.preferences.loadLong(PREF_KEY_POWER_USAGE, (DEFAUT_POWER_USAGE * 1000).toLong()).toFloat() / 1000
        // The stored value is a long holding mW * 1000, so 135 mW is read back from 135000. An
        // out-of-range value is replaced and written back, so the next start reads a valid value.
        if ((systemPowerUsage <= MIN_POWER_USAGE) or (systemPowerUsage >= MAX_POWER_USAGE)) {
            os.logger?.warning(TAG, "start: illegal power usage - setting default")
            systemPowerUsage = DEFAUT_POWER_USAGE
            os.preferences.saveLong(PREF_KEY_POWER_USAGE, (systemPowerUsage * 1000).toLong())
        }
    }

    override fun stop() {
        super.stop()
        // Listeners are dropped on stop, so consumers must register again after a restart.
        listeners.clear()
    }

    override fun turnOff() {
        (sdkInstance as EvsApp).sensorsService.enableSensor(DeviceType.glasses,false )
    }

    override fun batteryPercentage(): Int {
        return batManager.getExternalPercent()
    }

    override fun isChargerConnected(): Boolean {
        val systemStatus = (sdkInstance as EvsApp).systemStatusData
        systemStatus?.let {
            return InputType.charger_connected.isSet(it.systemOnState.toInt())
        }
        // Without status data, the charger is reported as disconnected.
        return false
    }

    override fun serial(): String {
        val systemStatus = (sdkInstance as EvsApp).systemStatusData
        systemStatus?.let {
            return it.serial
        }
        // Without live status, this falls back to the serial persisted by the comm service, or is
        // empty when none was saved.
        return os.preferences.loadString((sdkInstance as EvsApp).commService.PREF_LAST_SERIAL) ?: ""
    }

    override fun fwVersion(): String {
        val systemStatus = (sdkInstance as EvsApp).systemStatusData
        systemStatus?.let {
            // Both values 120 give "120"; values 120 and 118 give "120-118".
            return if (it.fw_version == it.fw_version2) it.fw_version.toString() else "${it.fw_version}-${it.fw_version2}"
        }
        return os.preferences.loadString((sdkInstance as EvsApp).commService.PREF_LAST_FW_VERSION) ?: ""
    }

    override fun fwVersionN(): Int {
        val systemStatus = (sdkInstance as EvsApp).systemStatusData
        systemStatus?.let { return it.fw_version }

        // -1 means no status has been received yet.
        return -1
    }

    /**
     * Joins the known parts, each followed by "|", for example "120|<serial>|<size>|". The result
     * is empty when none is known.
     */
    override fun info(): String {
        val sb = StringBuilder()
        val fw = fwVersion()
        if (fw.isNotEmpty())
            sb.append(fw).append("|")
        val serialNo = serial()
        if (serialNo.isNotEmpty())
            sb.append(serialNo).append("|")
        val size = frameSize()
        size?.let { sb.append(it.toString()).append("|")}

        return sb.toString()
    }

    override fun type(): GlassesType? {
        val systemStatus = (sdkInstance as EvsApp).systemStatusData
        systemStatus?.let {
            return it.glassesType
        }
        return null
    }

    override fun frameSize(): FrameSize? {
        (sdkInstance as EvsApp).sku?.let { return it.frameSize() }
        // Without an app-level sku, the frame size is derived from the current or last saved
        // serial.
        return Sku(serial(), "").frameSize()
    }

    override fun registerGlassesEvents(listener: IEvsGlassesEvents) {
        listeners.add(listener)
    }

    override fun unregisterGlassesEvents(listener: IEvsGlassesEvents) {
        listeners.remove(listener)
    }

    override fun getGlassesName(): String? {
        return (sdkInstance as EvsApp).commService.getDeviceName()
    }

    /**
     * A press arms both the long and the very-long timer with the same timestamp. A release zeroes
     * both, so a press released before a threshold never fires that action.
     */
    internal fun onPowerButton(isPressed: Boolean, timestamp: Long) {
        val action = if (isPressed) PowerButtonAction.pressed else PowerButtonAction.released

        powerButtonLongPressStartTs = if (isPressed) timestamp else 0
        powerButtonVeryLongPressStartTs = powerButtonLongPressStartTs

        if (!isPressed) { // released: cancel a pending turn-off message
            // A release during the goodbye countdown removes the message and nulls turnOffMessage,
            // so its turn-off lambda finds null and does nothing.
            turnOffMessage?.let {
                turnOffMessage = null
                (sdkInstance as EvsApp).screenService.systemFrame.remove(it)
            }
        }

        publishPowerButtonEvent(action)
    }

    override fun onSystemTick(timestamp: Long) {
        super.onSystemTick(timestamp)
        // For a press at 10000 ms, a tick at 11201 fires long_pressed once and zeroes this timer.
        // The very-long timer runs on independently.
        if ((powerButtonLongPressStartTs > 0) and (timestamp - powerButtonLongPressStartTs > 1200 )) { // 1.2 sec

            val action = PowerButtonAction.long_pressed
            // turn display on
            (sdkInstance as EvsApp).displayService.turnDisplayOn()

            // clear long press timeout
            powerButtonLongPressStartTs = 0

            // publish new event toconsumers
            publishPowerButtonEvent(action)
        }

        // It fires only after the button has been held for more than 3000 ms without release.
        if ((powerButtonVeryLongPressStartTs > 0) and (timestamp - powerButtonVeryLongPressStartTs > POWER_OFF_POWER_BUTTON_START_TIMEOUT_MS)) {

            val action = PowerButtonAction.before_shutdown
            // turn display on
            (sdkInstance as EvsApp).displayService.turnDisplayOn()

            // clear long press timeout
            powerButtonVeryLongPressStartTs = 0

            // The goodbye message gets POWER_OFF_POWER_BUTTON_TIMEOUT_MS, and its lambda turns the
            // glasses off only if turnOffMessage is still set, meaning the button was not released
            // in the meantime.
            os.logger?.log(TAG, "show goodbye screen for turn off")
            // show final message
            val goodbye = GoodbyeMessage(POWER_OFF_POWER_BUTTON_TIMEOUT_MS, GoodbyeMessage.Mode.PowerButton) {
                // turn off
                turnOffMessage?.let {
                    os.logger?.log(TAG, "turning off glasses")
                    (sdkInstance as EvsApp).glasses().turnOff()
                    turnOffMessage = null
                }
            }

            (sdkInstance as EvsApp).screenService.systemFrame.add(goodbye)
            // This is kept so that onPowerButton can cancel the message on release.
            turnOffMessage = goodbye

            // publish new event toconsumers
            publishPowerButtonEvent(action)
        }
    }


    private fun publishPowerButtonEvent(action: PowerButtonAction) {
        // Every power-button action is logged to the SYS system log and to the service log before
        // listeners are called.
        os.systemLogger?.logger("SYS")?.log("powerBtn", action.toString())
        os.logger?.log(TAG, "power button $action")
        listeners.forEach {
            it.onPowerButton(action)
        }
    }

    internal fun onTouch(touch: TouchDirection, timestamp: Long) {
        os.systemLogger?.logger("SYS")?.log("touch", touch.toString())

        // Registered listeners see the touch first; the screen service then routes it to the apps.
        listeners.forEachUnlocked {
            it.onTouch(touch)
        }

        // send to all registered apps
        (sdkInstance as EvsApp).screenService.touch(touch)
    }

    internal fun onChargerStateChanged(isChargerConnected: Boolean) {
        os.systemLogger?.logger("SYS")?.log("charger connected", isChargerConnected.toString())
        // report battery changes
        listeners.forEach {
            it.onChargerStateChanged(isChargerConnected)
        }

        if (!isChargerConnected) {
            // make sure display is on if charger was lost for any reason
            (sdkInstance as EvsApp).displayService.turnDisplayOn()
        }

        // The percentage is recalculated because the charger state is an input to
        // calculateBatPercent.
        reportBatteryPercent()
    }

    private fun reportBatteryPercent() {
        val systemStatus = (sdkInstance as EvsApp).systemStatusData
        systemStatus?.let {
            val glassesPercentage = it.batteryPercent
            // The battery manager computes this from the raw glasses percentage and the charger
            // state even before the app is ready; listeners are told only once it is ready.
            val percentage = batManager.calculateBatPercent(glassesPercentage, isChargerConnected())
            // report battery changes
            if ((sdkInstance as EvsApp).isReady())
                listeners.forEach {
                    it.onBatteryChanged(percentage)
                }
        }
    }

    override fun onReady(readyTs: Long) {
        super.onReady(readyTs)
        // A fuel-gauge error is only logged here, once, when the service becomes ready.
        if (batManager.hasFuelGaugeError()) {
            os.logger?.error( TAG,"FUEL GAUGE ERROR ${batManager.getGlassesPercent()}%")
        }
    }

    internal fun onDisplayState(isDisplayOn: Boolean) {
        val state = if (isDisplayOn) DisplayState.on else DisplayState.off
        os.systemLogger?.logger("SYS")?.log("display", state.toString())

        if (isDisplayOn) {
            // when turning display on, we should check if we are in low battery state.
            (batManager).notifyLowBatteryIfNeeded()
        }

        // report new state
        listeners.forEach {
            it.onDisplayState(isDisplayOn)
        }
    }

    internal fun onBrightnessChangeRequested(value: Short) {
        // report new request
        listeners.forEach {
            it.onBrightnessChangeRequested(value)
        }
    }

    override fun onFailedToConnect() {
        // A failed connection is handled exactly like a disconnect.
        onDisconnected()
    }

    /**
     * The timers and the estimate are reset, but systemPowerUsage is kept, so the learned usage
     * carries over to the next connection.
     */
    override fun onDisconnected() {
        (batManager).onDisconnected()
        powerButtonLongPressStartTs = 0
        powerButtonVeryLongPressStartTs = 0
        estimatedRemainingTimeMin = 0f
        lastEstimatedCalcMs = 0L
    }

    override fun onNewSystemStatus(timestamp: Long) {
        // The estimate is refreshed before the percentage is reported for the same status.
        calcEstimatedTime(timestamp)
        reportBatteryPercent()
    }

    private fun calcEstimatedTime(timestamp: Long) {
        val systemStatus = (sdkInstance as EvsApp).systemStatusData ?: return
        if (systemStatus.fw_version < 112) return // estimation needs firmware 112 or newer

        // battery_mW is negated, so consumption while discharging is positive; only positive
        // values are blended in.
        val currentUsage = -systemStatus.battery_mW
        val bat = systemStatus.batteryPercent
        val intervalMs = ((sdkInstance as EvsApp).SYSTEM_INFO_MAX_INTERVAL_MS).toFloat()

        if (lastEstimatedCalcMs > 0) {
            val isCharging = isChargerConnected()
            if ((!isCharging) and (currentUsage > 0)) {
                // calculate power usage alpha based on 1 min interval.
                var alpha = (intervalMs / (60 * 1000))
                val dt = (timestamp - lastEstimatedCalcMs)
                if (dt<intervalMs) {
                    alpha *= (dt / intervalMs)
                }
                // calculate new power usages
                systemPowerUsage = (1 - alpha) * systemPowerUsage + alpha * currentUsage
                // A blended value outside the valid range is reset to the default before it is
                // saved.
                if ((systemPowerUsage <= MIN_POWER_USAGE) or (systemPowerUsage >= MAX_POWER_USAGE)) {
                    os.logger?.warning(TAG, "illegal power usage - setting default")
                    systemPowerUsage = DEFAUT_POWER_USAGE
                }
                // Each blended value is persisted as mW * 1000, the same format start reads.
                os.preferences.saveLong(PREF_KEY_POWER_USAGE, (systemPowerUsage * 1000).toLong())
                os.logger?.log(TAG, "estimated Time=${estimatedRemainingTimeMin} min, pu=$systemPowerUsage, -$currentUsage mw,$bat %, alpha=$alpha")
            }
        } else {
            os.logger?.log(TAG, "estimated Time=${estimatedRemainingTimeMin} min, pu=$systemPowerUsage, -$currentUsage mw,$bat %")
        }

        // The timestamp advances on every call past the firmware check, even while charging, so dt
        // always counts from the last status.
        lastEstimatedCalcMs = timestamp
        // With batteryFCCmWH 100 and a usage of 135, this gives 385/135 ≈ 2.85 h. At 50% battery,
        // 45% counts, so the estimate is about 77 min; at 5% or below it is 0.
        val energyWH = (systemStatus.batteryFCCmWH * 3.85f) / systemPowerUsage // in hours
        estimatedRemainingTimeMin = 60 * (energyWH * max(0, (bat - 5)).toFloat() / 100.0f)
    }

    override fun batteryLevel(): BatteryLevel {
        return batManager.batLevel
    }

    override fun estimatedRemainingTime(): Float {
        return estimatedRemainingTimeMin
    }

    override fun getSerialInfo(serial: String): String {
        return Sku(serial,"").serialDesc()
    }

    internal fun onNewGlasses() {
        // New glasses discard the learned usage, and the next status restarts smoothing without
        // blending.
        systemPowerUsage = DEFAUT_POWER_USAGE
        lastEstimatedCalcMs = 0L
        os.preferences.saveLong(PREF_KEY_POWER_USAGE, (systemPowerUsage * 1000).toLong())
    }

    /**
     * The goodbye message appears after a 3000 ms hold, and shutdown follows after a further 2000
     * ms unless the button is released.
     */
    private val POWER_OFF_POWER_BUTTON_TIMEOUT_MS = 2000L
    private val POWER_OFF_POWER_BUTTON_START_TIMEOUT_MS = 3000L
    private var turnOffMessage: GoodbyeMessage? = null
}
