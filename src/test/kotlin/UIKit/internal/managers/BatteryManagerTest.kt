/*
 * Tests how BatteryManager turns the percentage reported by the glasses into the percentage it
 * shows and a level band. calculateBatPercent returns the shown value and also sets batLevel and
 * chargingState, which the tests read back after each call. useRealPercentage switches the mapping
 * off but keeps the bands.
 */
package UIKit.internal.managers

import UIKit.app.data.BatteryLevel
import UIKit.internal.managers.BatteryManager.BatChargingState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BatteryManagerTest {
    /**
     * Pairs the returned percentage with the band that the same call set.
     */
    private fun BatteryManager.report(glasses: Int, charging: Boolean = false) =
        calculateBatPercent(glasses, charging) to batLevel

    @Test
    fun `glasses 4 to 91 percent report as 0 to 100 in the level bands`() {
        val b = BatteryManager()
        // Reports of 4 and below show as 0 and 91 shows as 100; 13 maps to 10 and 26 to 25, and 27
        // (shown as 26) is the first value in the High band.
        assertEquals(0 to BatteryLevel.Critical, b.report(3))
        assertEquals(0 to BatteryLevel.Critical, b.report(4))
        assertEquals(10 to BatteryLevel.Low, b.report(13))
        assertEquals(25 to BatteryLevel.Medium, b.report(26))
        assertEquals(26 to BatteryLevel.High, b.report(27))
        assertEquals(BatChargingState.Discharging, b.chargingState)
        assertEquals(100 to BatteryLevel.High, b.report(91, charging = true))
        assertEquals(BatChargingState.Charging, b.chargingState)

        // unplugged above 91: that level becomes 100 for the discharge
        assertEquals(100, b.report(95, charging = true).first)
        // After charging reached 95, a discharging report of 95 still shows 100, and 93 then shows
        // 98.
        assertEquals(100, b.report(95).first)
        assertEquals(98, b.report(93).first)

        // The real percentage passes through unchanged, yet the bands still apply: 5 is Critical
        // and 13 is Low.
        val real = BatteryManager().apply { useRealPercentage() }
        assertEquals(5 to BatteryLevel.Critical, real.report(5))
        assertEquals(13 to BatteryLevel.Low, real.report(13))
    }
}
