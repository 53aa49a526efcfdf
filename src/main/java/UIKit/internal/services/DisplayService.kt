/*
 * Keeps the glasses' brightness and display power in step with requests from the app and from an
 * auto-brightness controller. Brightness values on a 1–255 linear scale go through
 * setBrightnessInternal into sendBrightnessIfNeeded. That method converts each value to the
 * glasses' scale and queues a critical canvas command. onSystemTick calls it on every tick, so a
 * value held back by the rate limit still goes out later. The same tick records when the display
 * was seen turning on and, while charging, turns it off after a set interval. Lifecycle callbacks
 * reset the last-sent and timing state so the next session sends afresh.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.SDK
import UIKit.app.global.*
import UIKit.app.tech.InputType
import UIKit.interfaces.SendPriority
import UIKit.internal.helpers.ScreenMode
import UIKit.services.IEvsAutoBrightnessController
import UIKit.services.IEvsDiscreteBrightnessController
import UIKit.services.IEvsDisplayService

import java.util.HashSet

import kotlin.math.abs
import kotlin.math.log
import kotlin.math.pow
import kotlin.math.roundToInt

class DisplayService : BaseService(), IEvsDisplayService {

    private val TAG = "DisplayService"
    private val SEND_BRI_INTERVAL_MS = 200
    private val DISPLAY_OFF_ASSURANCE_CNT = 2

    /**
     * -1 lies outside 1–255, so after a reset any brightness of 1 or more differs by at least 2
     * and passes the small-change filter.
     */
    private var lastSentBrightness: Float = -1f
    private var lastSentBrightnessTs: Long? = null
    private var lastDisplayOnTs: Long? = null
    /**
     * Time of the last on/off command; the charging auto-off waits 5 s after it before acting
     * again.
     */
    private var lastDisplayStateRequestTs: Long? = null

    private val autoBriController = AutoBrightnessController()
    private val discreteBrightnessController = DiscreteBrightnessController()

    /**
     * How long the display may stay on while charging before onSystemTick turns it off.
     */
    internal var autoScreenOffDuringChargeIntervalMs: Long = 120_000 // 2 mins default val
        private set

    internal fun onConnected() {
        lastSentBrightness = -1f
        lastSentBrightnessTs = null
        lastDisplayOnTs = null
        lastDisplayStateRequestTs = null

        os.logger?.debug(TAG, "autoScreenOffDuringChargeIntervalMs = ${autoScreenOffDuringChargeIntervalMs}ms")
    }

    override fun start(options: HashSet<String>) {
        super.start(options)
        autoBriController.start()
    }

    override fun onReady(readyTs: Long) {
        // onConnect = true lets this send pass the ready gate and keeps it from being reported to
        // the glasses service as a user request.
        sendBrightnessIfNeeded(os.resources.timestampMs(), onConnect = true)
        autoBriController.onReady()
    }

    override fun stop() {
        super.stop()
        autoBriController.stop()
        lastSentBrightness = -1f
        lastSentBrightnessTs = null
        lastDisplayOnTs = null
        lastDisplayStateRequestTs = null
    }

    // constants of the exponential brightness curve
    private val OLED_MAX_NIT = 5500f
    private val OLED_MIN_VISIBLE_NIT = 520f
    private val SLOPE = 100f
    /**
     * minnit = 255 × (520 − 50) / 5500 ≈ 21.79, the lowest value the version-2 curve gives, at
     * linear 0.
     */
    private val minnit = 255f * (OLED_MIN_VISIBLE_NIT - 0.5f * SLOPE) / OLED_MAX_NIT

    /**
     * Maps linear brightness to the glasses' scale. When a system status exists with fw_version
     * below 111, it uses a straight line, e.g. 255 → 401/1.82 ≈ 220. Otherwise it uses minnit +
     * 100^(lin/255) × 2.332, e.g. 0 → 24, 127.5 → 45, 255 → 255. Both results are clamped to
     * 1–255.
     */
    internal fun brightnessLinearToGlasses(linBrightness: Float): Short {
        // version 1
        return if ((sdkInstance as EvsApp).systemStatusData != null && (sdkInstance as EvsApp).systemStatusData?.fw_version!! < 111) {
            ((linBrightness + 146f) / 1.82f).roundToInt().coerceIn(1, 255).toShort()
        }
        // version 2
        else {
            val v = linBrightness / 255f
            val fast = SLOPE.pow(v) * ((255f - minnit) / SLOPE)
            (minnit + fast).roundToInt().coerceIn(1, 255).toShort()
        }
    }

    /**
     * Inverts only the version-2 curve: 255 gives v = 100 and log₁₀₀(100) = 1, so 255, while any
     * input at or below minnit returns 1.
     */
    internal fun brightnessGlassesToLinear(glassesBrightness: Float): Float {
        if (glassesBrightness <= minnit) return 1f
        val v = ((glassesBrightness - minnit) / ((255f - minnit) / SLOPE))
        return (255f * log(v, 100f)).coerceIn(1f, 255f)
    }

    /**
     * Sends only when ready or during onConnect, only when the value moved by at least 1 since the
     * last send, and, except for auto updates, only 200 ms or more after the previous send. A
     * skipped value stays in glassesBrightness and is retried on the next tick.
     */
    private fun sendBrightnessIfNeeded(timestamp: Long, onConnect: Boolean = false, fromAuto: Boolean = false) {
        // we can send data only when ready or in onConnect callback
        if (!READY && !onConnect) return

        // skip sending on too small changes
        if (abs(glassesBrightness - lastSentBrightness) < 1) return

        // skip sending if too short interval
        if (!fromAuto && lastSentBrightnessTs != null && timestamp - lastSentBrightnessTs!! < SEND_BRI_INTERVAL_MS) {
            os.logger?.debug(
                TAG,
                "sendBrightness: skipping, too short interval: $glassesBrightness"
            )
            return
        }

        // The last-sent state is updated before queuing, so the filters above compare against this
        // value from now on.
        val scaledBrightness = brightnessLinearToGlasses(glassesBrightness)
        lastSentBrightnessTs = timestamp
        lastSentBrightness = glassesBrightness

        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.Critical) {
            it.setBrightness(scaledBrightness)
        }

        // report the user requested change to the glasses service
        // skipped for onConnect and fromAuto scenarios
        if (!onConnect && !fromAuto) (sdkInstance as EvsApp).glassesService.onBrightnessChangeRequested(
            glassesBrightness.roundToInt().toShort()
        )
    }

    private fun turnDisplayOnOff(isOn: Boolean) {
        if (!READY) return
        if (isOn) os.logger?.log(TAG, "turnDisplayOn")
        else os.logger?.log(TAG, "turnDisplayOff")

        (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.Critical) {
            it.setScreenMode(if (isOn) ScreenMode.displayOn else ScreenMode.displayOff)
        }
        lastDisplayStateRequestTs = os.resources.timestampMs()
    }

    internal fun turnDisplayOnForce() = turnDisplayOnOff(true)
    override fun turnDisplayOff() = turnDisplayOnOff(false)
    /**
     * Reads the display bit of systemOnState from the latest system status; with no status yet it
     * reports off.
     */
    override fun isDisplayOn() = (sdkInstance as EvsApp).systemStatusData?.let { status -> InputType.display.isSet(status.systemOnState.toInt()) } ?: false

    override fun turnDisplayOn() {
        if (!READY) return
        turnDisplayOnForce()
    }

    override fun toggleDisplayOnOff() {
        if (!READY) return
        os.logger?.log(TAG, "toggleDisplayOnOff")

        if (isDisplayOn()) {
            turnDisplayOff()
        } else turnDisplayOn()
    }

    override fun width(): Float {
        return 640f
    }

    override fun height(): Float {
        return 400f
    }

    override fun getBrightness(): Short {
        return glassesBrightness.roundToInt().toShort()
    }

    override fun setBrightness(value: Short) {
        // Any manual set switches auto-brightness off before the value is applied.
        if (autoBriController.isEnabled()) autoBriController.enable(false)
        setBrightnessInternal(value.toFloat(), false)
    }

    internal fun setBrightnessInternal(value: Float, fromAuto: Boolean) {
        glassesBrightness = value.coerceIn(1f, 255f)
        val shortBri = glassesBrightness.roundToInt().toShort()

        // save brightness to the preferences
        if (!fromAuto) os.preferences.brightness = shortBri

        // Checked before sending: if the value equals the last sent one, sendBrightnessIfNeeded
        // skips it without reporting, so the report is made below instead.
        val alreadySent = glassesBrightness == lastSentBrightness
        sendBrightnessIfNeeded(os.resources.timestampMs(), fromAuto = fromAuto)

        // report the user requested change to the glasses service when no send reports it
        // skipped for fromAuto scenarios
        if (READY && alreadySent && !fromAuto) (sdkInstance as EvsApp).glassesService.onBrightnessChangeRequested(
            shortBri
        )
    }

    override fun autoBrightness(): IEvsAutoBrightnessController = autoBriController

    override fun desecrateBrightness(): IEvsDiscreteBrightnessController = discreteBrightnessController

    override fun onFailedToConnect() {
        onDisconnected()
    }

    override fun onDisconnected() {
        lastDisplayOnTs = null
        autoBriController.onDisconnected()
    }

    /**
     * Each tick first retries any pending brightness send, then tracks when the display came on;
     * that time is cleared once the display is seen off.
     */
    override fun onSystemTick(timestamp: Long) {
        sendBrightnessIfNeeded(timestamp)

        if (!isDisplayOn()) {
            if (lastDisplayOnTs != null) {
                os.logger?.log(TAG, "AUTO DISPLAY - OFF IDENTIFIED")
                lastDisplayOnTs = null
            }
            return
        }

        if (lastDisplayOnTs == null) {
            os.logger?.log(TAG, "AUTO DISPLAY - ON IDENTIFIED")
            lastDisplayOnTs = timestamp
        }

        if (!SDK.AUTO_SCREEN_OFF_SUPPORT) return

        if (autoScreenOffDuringChargeIntervalMs > 0) {
            // wait at least 5 secs after the last display state request
            if ((sdkInstance as EvsApp).glassesService.isChargerConnected()) {
                // The 5 s gap gives the glasses time to report the new state, so while they still
                // read on, turnDisplayOff repeats about every 5 s. E.g. with an interval of 120000
                // and the display seen on at 0, off is sent at the first tick past 120000 and
                // retried about 5 s later if the display is still on.
                if (lastDisplayStateRequestTs == null || (timestamp - lastDisplayStateRequestTs!!) >= 5000) {
                    if ((timestamp - lastDisplayOnTs!!) > autoScreenOffDuringChargeIntervalMs) {
                        os.logger?.warning(TAG, "AUTO DISPLAY WHILE CHARGING - TURNING DISPLAY OFF")

                        // if the glasses only now connected and displayOn, do periodic turnDisplayOff for a while
                        // until it correctly identify that display is off
                        turnDisplayOff()
                    }
                }
            }
        }
    }

    fun setAutoScreenOffWhileCharging(turnOffIntervalMs: Long) {
        // Negative intervals become 0, which disables the charging auto-off because onSystemTick
        // acts only on values above zero.
        autoScreenOffDuringChargeIntervalMs = turnOffIntervalMs.coerceAtLeast(0L)
        os.logger?.log(TAG, "AUTO DISPLAY OFF WHILE CHARGING = $autoScreenOffDuringChargeIntervalMs ms")
    }

    private inner class DiscreteBrightnessController : IEvsDiscreteBrightnessController {
        // not coincidence that 255/16 = 15.9375, rounded to 16
        private val levels = listOf(1, 16 * 1, 16 * 2, 16 * 3, 16 * 4, 16 * 5, 16 * 6, 16 * 7, 16 * 8, 16 * 9, 16 * 10, 16 * 11, 16 * 12, 16 * 13, 16 * 14, 16 * 15, 16 * 16 - 1).map { it.toShort() }
        override fun getNumberOfBrightnessLevels() = levels.size
        /**
         * The index is clamped to 0..16, so stepping past either end stays at 1 or 255.
         */
        override fun setBrightnessLevel(levelIndex: Int) = setBrightness(levels[levelIndex.coerceAtLeast(0).coerceAtMost(levels.size - 1)])
        /**
         * Returns the index of the first level at or above the current value, e.g. 20 → index 2
         * (32). So increasing from 20 goes to 48, and decreasing goes to 16.
         */
        override fun getBrightnessLevel() =
            levels.indexOfFirst {
                it >= glassesBrightness
            }

        override fun getBrightnessValues() = levels
        override fun increaseBrightness() = setBrightnessLevel(getBrightnessLevel() + 1)
        override fun decreaseBrightness() = setBrightnessLevel(getBrightnessLevel() - 1)
    }
}
