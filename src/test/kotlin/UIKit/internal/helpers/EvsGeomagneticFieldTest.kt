package UIKit.internal.helpers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EvsGeomagneticFieldTest {
    /** Declination in degrees at a decimal year (years of 365.25 days from 2025.0). */
    private fun declinationDeg(lat: Float, lon: Float, altM: Float, year: Double): Double {
        // One year is 365.25 × 86,400,000 = 31,557,600,000 ms, so 2027.5 lies 78,894,000,000 ms
        // after the base instant.
        val ms = 1_735_689_600_000L + ((year - 2025.0) * 365.25 * 86_400_000).toLong()
        return Math.toDegrees(EvsGeomagneticField(lat, lon, altM, ms).declinationRad.toDouble())
    }

    @Test
    fun `declination matches the WMM2025 test values and published declinations within 0,1 degree`() {
        // year, latitude, longitude, altitude (m), declination (degrees, east positive)
        val cases = listOf(
            // NOAA WMM2025 test values
            listOf(2025.0, 80.0, 0.0, 0.0, 1.28),
            listOf(2025.0, 0.0, 120.0, 0.0, -0.16),
            listOf(2025.0, -80.0, 240.0, 0.0, 68.78),
            listOf(2027.5, 80.0, 0.0, 100_000.0, 2.16),
            listOf(2027.5, 0.0, 120.0, 100_000.0, -0.23),
            listOf(2027.5, -80.0, 240.0, 100_000.0, 67.93),
            // WMM2025 at places: London, New York, Sydney, Reykjavik
            listOf(2026.0, 51.5, -0.1, 0.0, 1.09),
            listOf(2026.0, 40.7, -74.0, 0.0, -12.49),
            listOf(2028.0, -33.9, 151.2, 0.0, 12.86),
            listOf(2029.0, 64.1, -21.9, 0.0, -10.35),
        )
        // A List destructures only as far as component5, so each case can hold no more than these
        // five values.
        for ((year, lat, lon, alt, expected) in cases) {
            // The 0.1 degree tolerance covers both the float inputs and the rounding of the
            // expected values to two decimals.
            assertEquals(expected, declinationDeg(lat.toFloat(), lon.toFloat(), alt.toFloat(), year), 0.1, "at $lat, $lon, $year")
        }
    }
}
