/*
 * Turns raw glasses battery readings into a reported percentage and a coarse BatteryLevel, and
 * raises on-screen low-battery warnings while discharging. Each reading goes through
 * calculateBatPercent, which updates the charging state and stretches the range
 * [batteryMinPercent, batteryMaxPercent] onto 0–100 unless useRealPercentage was called. It then
 * calls notifyLowBatteryIfNeeded before ranking the result against PERCENTAGE_LEVELS. The warning
 * path and calculateBatPercent share levelsReported, so each threshold is announced at most once
 * per charging or discharging period, and the lowest threshold shows a goodbye message that turns
 * the glasses off.
 */
package UIKit.internal.managers

import UIKit.app.EvsApp
import UIKit.app.data.BatteryLevel
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.tech.SystemBit
import UIKit.internal.ui.BatteryNotification
import UIKit.internal.ui.GoodbyeMessage

import kotlin.math.roundToInt

internal class BatteryManager {
    /**
     * charging state
     */
    enum class BatChargingState {
        Unknown, Charging, Discharging
    }

    private val TAG = "BatteryManager"

    /**
     * level range to report battery values [0, 100]
     */
    private val batteryMinPercent = 4
    /**
     * Upper end of the glasses range that maps to 100%; while discharging it is raised to the
     * reading seen when discharge began, if that reading was higher.
     */
    private var batteryDefaultMaxPercent = 91
    private var batteryMaxPercent = batteryDefaultMaxPercent
    /**
     * Ascending thresholds paired by index with BAT_LEVELS and levelsReported: a percentage
     * belongs to the first level whose threshold is at or above it.
     */
    private var PERCENTAGE_LEVELS = arrayOf(2, 10, 25, 50)
    private var BAT_LEVELS = arrayOf(
        BatteryLevel.Critical,
        BatteryLevel.Low,
        BatteryLevel.Medium,
        BatteryLevel.High
    )

    /**
     * if true returns real glasses battery level
     * if false returns normalized displayed level
     */
    private var reportRealPercentage: Boolean = false

    /**
     * array representing the reported levels at specific thresholds
     * keep track when battery levels have been reported
     * reset when state changes from charging to discharging and vice versa
     */
    private var levelsReported = Array<Boolean>(PERCENTAGE_LEVELS.size) { false }
    /**
     * Notification handed to the system frame, kept so it can be removed when discharge starts.
     */
    private var percentageFrame: BatteryNotification? = null

    /**
     * delay of the goodbye message before the glasses turn off on critical battery
     */
    private val POWER_OFF_BAT_TIMEOUT_MS = 10000L

    var chargingState = BatChargingState.Unknown
        private set

    var batLevel: BatteryLevel = BatteryLevel.Unknown
        private set

    private var externalPercent = 0
    private var glassesPercent = 0

    /**
     * Switches to unscaled readings with wider low thresholds; the array length stays four, so
     * levelsReported keeps its size.
     */
    internal fun useRealPercentage() {
        reportRealPercentage = true

        this.PERCENTAGE_LEVELS = arrayOf(5, 15, 25, 50)
        this.BAT_LEVELS =
            arrayOf(BatteryLevel.Critical, BatteryLevel.Low, BatteryLevel.Medium, BatteryLevel.High)
    }


    fun getGlassesPercent() = glassesPercent
    fun getExternalPercent() = externalPercent

    /**
     * Calculate external battery percentage
     *
     * @param glassesBat: value get from glasses
     * @param isCharging
     */

    fun calculateBatPercent(glassesBat: Int, isCharging: Boolean): Int {
        val prevChargingState = chargingState
        val prevBatLevel = batLevel

        glassesPercent = glassesBat

        if (isCharging) {
            chargingState = BatChargingState.Charging
            batteryMaxPercent = batteryDefaultMaxPercent
        } else {
            // Only the transition into Discharging sets the new maximum and clears the
            // notification, so later discharging readings keep the same scale.
            if (prevChargingState != BatChargingState.Discharging) {
                chargingState = BatChargingState.Discharging

                // Example: a discharge starting at 95% sets the maximum to 95, so 95 reports 100%;
                // a discharge starting at 80% keeps 91.
                batteryMaxPercent = if (glassesPercent < batteryDefaultMaxPercent)
                    batteryDefaultMaxPercent else
                    glassesPercent

                percentageFrame?.let {
                    (sdkInstance as EvsApp).screenService.systemFrame.remove(it)
                    percentageFrame = null
                }
            }
        }

        // A change of state, including one from Unknown, lets every threshold be announced again.
        if (prevChargingState != chargingState) {
            levelsReported = Array(PERCENTAGE_LEVELS.size) { false }
        }

        /**
         * determine current external battery percentage
         */

        this.externalPercent =
            if (reportRealPercentage) {
                glassesPercent
            }
            else if (glassesPercent > batteryMaxPercent) 100
            else if (glassesPercent < batteryMinPercent) 0
            else calcBatInRange(batteryMinPercent, batteryMaxPercent, glassesPercent)

        // Warnings run here, after externalPercent and chargingState are updated but before
        // batLevel, so they see this reading's values.
        notifyLowBatteryIfNeeded()

        // Readings above every threshold stay High; e.g. with [2, 10, 25, 50], 8% stops at index 1
        // and becomes Low.
        batLevel = BAT_LEVELS.last()

        for (i in PERCENTAGE_LEVELS.indices) {
            if (this.externalPercent <= PERCENTAGE_LEVELS[i]) {
                batLevel = BAT_LEVELS[i]
                break
            }
        }

        if (reportRealPercentage) {
            os.logger
                ?.log(
                    TAG,
                    "State: ${prevChargingState}->${chargingState} | Level: $prevBatLevel->$batLevel | $glassesPercent% (real measure)"
                )
        } else {
            os.logger
                ?.log(
                    TAG,
                    "State: ${prevChargingState}->${chargingState} | Level: $prevBatLevel->$batLevel | real->reported: $glassesPercent%->$externalPercent%" +
                            " [${batteryMinPercent}%->0%,${batteryMaxPercent}%->100%]"
                )
        }

        return externalPercent
    }

    /**
     * normalize glasses battery to external standard battery level [0, 100]
     *
     * e.g.: normalize glasses battery in the range [4, 91] to a [0,100] value
     * so that glasses [91, (100)] corresponds to external 100
     */

    private fun calcBatInRange(min: Int, max: Int, bat: Int): Int {
        // Example with the defaults: a reading of 50 gives 100 × 46 / 87 ≈ 52.9, rounded to 53.
        val x = (100.0 * (bat - min) / (max - min)).roundToInt()
        // pay attention to +- infinity
        return x.coerceAtMost(100).coerceAtLeast(0)
    }

    /**
     * Resets the per-connection state; reportRealPercentage, the thresholds and any shown
     * notification are left as they are.
     */
    fun onDisconnected() {
        batteryMaxPercent = batteryDefaultMaxPercent
        chargingState = BatChargingState.Unknown
        levelsReported = Array(PERCENTAGE_LEVELS.size) { false }
        batLevel = BatteryLevel.Unknown
        externalPercent = 0
        glassesPercent = 0
    }

    fun hasFuelGaugeError(): Boolean {
        // With no status yet, no error is assumed; otherwise a set probe bit or a percentage
        // outside 1–100 counts as an error.
        val status = (sdkInstance as EvsApp).systemStatusData ?: return false
        val bit = SystemBit.FUEL_GAUGE_PROBE.isSet(status.bit)
        return bit || status.batteryPercent <= 0 || status.batteryPercent > 100
    }

    fun notifyLowBatteryIfNeeded() {
        // Warnings apply only when the app is ready, discharging and at or below the highest
        // threshold.
        if ((sdkInstance as EvsApp).isReady().not()
            || this.chargingState != BatChargingState.Discharging
            || this.externalPercent > PERCENTAGE_LEVELS.last()
        ) {
            os.logger?.let {
                it.log(
                    TAG,
                    "dismissed | ready=${(sdkInstance as EvsApp).isReady()} | $chargingState | $externalPercent% > ${PERCENTAGE_LEVELS.last()}%(high level)"
                )
            }
            return
        }

        if (hasFuelGaugeError()) {
            return
        }

        os.logger?.log(TAG, "current percentage $externalPercent%")

        // At the lowest threshold the goodbye message is shown once per discharge, and its
        // callback turns the glasses off.
        if (externalPercent <= PERCENTAGE_LEVELS[0]) {
            if (levelsReported[0]) {
                return
            }

            os.logger?.log(TAG, "show goodbye screen $externalPercent%")

            val goodbye = GoodbyeMessage(POWER_OFF_BAT_TIMEOUT_MS, GoodbyeMessage.Mode.LowBat) {
                (sdkInstance as EvsApp).glasses().turnOff()
            }
            (sdkInstance as EvsApp).screenService.systemFrame.add(goodbye)
            levelsReported[0] = true
            return
        }

        for (i in PERCENTAGE_LEVELS.indices) {
            val levelHigh = PERCENTAGE_LEVELS[i]
            // Each threshold gets a band of up to five values ending at it and starting above the
            // previous threshold, e.g. 6–10, 21–25 and 46–50 for the defaults.
            val levelLow = when (i) {
                0 -> 0
                else -> (levelHigh - 4).coerceAtLeast(PERCENTAGE_LEVELS[i - 1] + 1)
            }

            if (levelLow <= externalPercent && externalPercent <= levelHigh) {
                // Inside a band the threshold itself is shown, so 22% is announced as 25%.
                showNotification(levelHigh)
                return
            }
        }

        showNotification(externalPercent)
    }

    private fun showNotification(percentage: Int) {
        // With the display off, nothing is marked as reported, so a later reading can still
        // notify.
        if (!(sdkInstance as EvsApp).display().isDisplayOn()) {
            return
        }

        val levelIndex = PERCENTAGE_LEVELS.indexOfFirst { percentage <= it }

        // Levels ranked above Medium are only marked as reported, never displayed.
        if (BAT_LEVELS[levelIndex] > BatteryLevel.Medium) {
            if (!levelsReported[levelIndex]) {
                os.logger?.log(
                    TAG,
                    "showNotification: not showing high battery level notification"
                )
                levelsReported[levelIndex] = true
            }
        } else if (levelsReported[levelIndex]) {
            os.logger?.log(
                TAG,
                "already notified this level (=${PERCENTAGE_LEVELS[levelIndex]}) (current=${percentage}%)"
            )
        } else if (percentageFrame?.getParent() == null) {
            // A new notification is added only when none is attached, and it marks its level so it
            // is not repeated.
            os.logger?.log(TAG, "notify with $percentage%")
            percentageFrame = BatteryNotification(percentage, 3500)
            (sdkInstance as EvsApp).screenService.systemFrame.add(percentageFrame!!)
            levelsReported[levelIndex] = true
        } else {
            os.logger?.log(
                TAG,
                "showNotification: no action"
            )
        }
    }
}
