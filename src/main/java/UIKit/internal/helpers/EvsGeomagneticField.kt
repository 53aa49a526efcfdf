/*
 * Computes magnetic declination by summing a spherical-harmonic field model up to degree and order
 * 12. The constructor turns the geodetic position into geocentric latitude and radius, moves each
 * coefficient linearly from the epoch by its yearly rate, and sums the north, east and down
 * components from the Legendre table and the Schmidt factors. It then rotates north back to the
 * geodetic frame and takes atan2(east, north). All the work runs once in init, declinationRad is
 * the only result, and the companion tables are built once and shared by every instance.
 */
package UIKit.internal.helpers

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Magnetic declination from the World Magnetic Model (WMM2025, degree and order 12, epoch 2025.0,
 * valid 2025–2030) at a geodetic position ([latDeg], [lonDeg] in degrees, [altM] in metres above
 * the WGS84 ellipsoid) and time ([timeMs], epoch milliseconds).
 */
internal class EvsGeomagneticField(latDeg: Float, lonDeg: Float, altM: Float, timeMs: Long) {
    /** Angle of the horizontal field east of true north, in radians. */
    val declinationRad: Float

    init {
        // Keep away from the poles, where the east component divides by cos(latitude).
        val gdLat = Math.toRadians(latDeg.coerceIn(-89.99999f, 89.99999f).toDouble())
        // Longitude is not clamped, because cos and sin of m·lon give the same result for any
        // equivalent angle.
        val lon = Math.toRadians(lonDeg.toDouble())
        // Kilometres, to match the WGS84 and reference radius constants.
        val altKm = altM / 1000.0

        // Geodetic -> geocentric on the WGS84 ellipsoid.
        val a2 = WGS84_A_KM * WGS84_A_KM
        val b2 = WGS84_B_KM * WGS84_B_KM
        val cLat = cos(gdLat)
        val sLat = sin(gdLat)
        val rho = sqrt(a2 * cLat * cLat + b2 * sLat * sLat)
        // At altitude 0 this reduces to atan((b²/a²)·tan φ), so geocentric latitude is slightly
        // nearer the equator than geodetic latitude, and equal to it at the equator.
        val gcLat = atan(sLat / cLat * (rho * altKm + b2) / (rho * altKm + a2))
        // Geocentric distance from Earth's centre; at altitude 0 on the equator (cLat = 1, sLat =
        // 0) it reduces to sqrt(a⁴/a²) = 6378.137 km.
        val radiusKm = sqrt(
            altKm * altKm + 2 * altKm * rho +
                (a2 * a2 * cLat * cLat + b2 * b2 * sLat * sLat) / (a2 * cLat * cLat + b2 * sLat * sLat))

        // The table is built from the geocentric colatitude and indexed [n][m] for n and m up to
        // MAX_N.
        val legendre = LegendreTable(MAX_N, (Math.PI / 2 - gcLat).toFloat())
        // Fractional years from the epoch, negative before it; for example half a year after it
        // gives 0.5, so g for n = 1, m = 0 becomes −29351.8 + 0.5·12.0 = −29345.8.
        val years = (timeMs - EPOCH_MS) / MS_PER_YEAR
        val ratio = REFERENCE_RADIUS_KM / radiusKm
        var ratioPow = ratio * ratio  // (a/r)^(n+2), starting at n = 0
        var north = 0.0
        var east = 0.0
        var down = 0.0
        // Walks COEFFS four values at a time in the same (n, m) order as the loops; the 90 rows
        // match Σ(n+1) for n = 1..12, so any row added or removed shifts every later term.
        var i = 0
        for (n in 1..MAX_N) {
            ratioPow *= ratio
            for (m in 0..n) {
                val g = COEFFS[i] + years * COEFFS[i + 2]
                val h = COEFFS[i + 1] + years * COEFFS[i + 3]
                i += 4
                // For m = 0 the east term is multiplied by m and vanishes, and sinM is 0, so the h
                // values there have no effect.
                val cosM = cos(m * lon)
                val sinM = sin(m * lon)
                val k = ratioPow * SCHMIDT[n][m]
                val p = legendre.mP[n][m]
                north += k * (g * cosM + h * sinM) * legendre.mPDeriv[n][m]
                east += k * m * (g * sinM - h * cosM) * p
                // The factor (n + 1) comes from the radial derivative of (a/r)^(n+1).
                down -= k * (n + 1) * (g * cosM + h * sinM) * p
            }
        }
        // Dividing by cos(latitude) is why the latitude is clamped away from ±90° above.
        east /= cos(gcLat)

        // Rotate the geocentric north/down components back to the geodetic frame.
        val dLat = gdLat - gcLat
        // At the equator dLat is 0, so gdNorth equals north and down has no effect.
        val gdNorth = north * cos(dLat) + down * sin(dLat)
        // atan2 gives −π..π, positive when the field points east of true north.
        declinationRad = atan2(east, gdNorth).toFloat()
    }

    private companion object {
        /**
         * Bounds both loops, the SCHMIDT size and the LegendreTable degree; COEFFS must hold 4
         * values for each (n, m) up to it.
         */
        const val MAX_N = 12
        const val WGS84_A_KM = 6378.137
        const val WGS84_B_KM = 6356.7523142
        const val REFERENCE_RADIUS_KM = 6371.2
        const val EPOCH_MS = 1_735_689_600_000L  // 2025-01-01T00:00:00Z
        /**
         * A Julian year of 365.25 days, so leap years do not shift the yearly drift.
         */
        const val MS_PER_YEAR = 365.25 * 24 * 3600 * 1000

        /**
         * Factors turning the Gauss-normalised functions of [LegendreTable] into Schmidt
         * quasi-normalised ones.
         */
        val SCHMIDT: Array<DoubleArray> = Array(MAX_N + 1) { DoubleArray(it + 1) }.also { s ->
            s[0][0] = 1.0
            for (n in 1..MAX_N) {
                // Worked: s[1][0] = 1·1/1 = 1 and s[2][0] = 1·3/2 = 1.5.
                s[n][0] = s[n - 1][0] * (2 * n - 1) / n
                for (m in 1..n) {
                    // Only the m = 1 step carries the extra factor 2; for example s[1][1] =
                    // 1·sqrt(1·2/2) = 1 and s[2][1] = 1.5·sqrt(2·2/3) = √3.
                    s[n][m] = s[n][m - 1] * sqrt((n - m + 1) * (if (m == 1) 2.0 else 1.0) / (n + m))
                }
            }
        }

        /** WMM2025 rows for n = 1..12, m = 0..n: g, h (nT), g-dot, h-dot (nT/year). */
        val COEFFS = doubleArrayOf(
            -29351.8, 0.0, 12.0, 0.0,
            -1410.8, 4545.4, 9.7, -21.5,
            -2556.6, 0.0, -11.6, 0.0,
            2951.1, -3133.6, -5.2, -27.7,
            1649.3, -815.1, -8.0, -12.1,
            1361.0, 0.0, -1.3, 0.0,
            -2404.1, -56.6, -4.2, 4.0,
            1243.8, 237.5, 0.4, -0.3,
            453.6, -549.5, -15.6, -4.1,
            895.0, 0.0, -1.6, 0.0,
            799.5, 278.6, -2.4, -1.1,
            55.7, -133.9, -6.0, 4.1,
            -281.1, 212.0, 5.6, 1.6,
            12.1, -375.6, -7.0, -4.4,
            -233.2, 0.0, 0.6, 0.0,
            368.9, 45.4, 1.4, -0.5,
            187.2, 220.2, 0.0, 2.2,
            -138.7, -122.9, 0.6, 0.4,
            -142.0, 43.0, 2.2, 1.7,
            20.9, 106.1, 0.9, 1.9,
            64.4, 0.0, -0.2, 0.0,
            63.8, -18.4, -0.4, 0.3,
            76.9, 16.8, 0.9, -1.6,
            -115.7, 48.8, 1.2, -0.4,
            -40.9, -59.8, -0.9, 0.9,
            14.9, 10.9, 0.3, 0.7,
            -60.7, 72.7, 0.9, 0.9,
            79.5, 0.0, 0.0, 0.0,
            -77.0, -48.9, -0.1, 0.6,
            -8.8, -14.4, -0.1, 0.5,
            59.3, -1.0, 0.5, -0.8,
            15.8, 23.4, -0.1, 0.0,
            2.5, -7.4, -0.8, -1.0,
            -11.1, -25.1, -0.8, 0.6,
            14.2, -2.3, 0.8, -0.2,
            23.2, 0.0, -0.1, 0.0,
            10.8, 7.1, 0.2, -0.2,
            -17.5, -12.6, 0.0, 0.5,
            2.0, 11.4, 0.5, -0.4,
            -21.7, -9.7, -0.1, 0.4,
            16.9, 12.7, 0.3, -0.5,
            15.0, 0.7, 0.2, -0.6,
            -16.8, -5.2, 0.0, 0.3,
            0.9, 3.9, 0.2, 0.2,
            4.6, 0.0, 0.0, 0.0,
            7.8, -24.8, -0.1, -0.3,
            3.0, 12.2, 0.1, 0.3,
            -0.2, 8.3, 0.3, -0.3,
            -2.5, -3.3, -0.3, 0.3,
            -13.1, -5.2, 0.0, 0.2,
            2.4, 7.2, 0.3, -0.1,
            8.6, -0.6, -0.1, -0.2,
            -8.7, 0.8, 0.1, 0.4,
            -12.9, 10.0, -0.1, 0.1,
            -1.3, 0.0, 0.1, 0.0,
            -6.4, 3.3, 0.0, 0.0,
            0.2, 0.0, 0.1, 0.0,
            2.0, 2.4, 0.1, -0.2,
            -1.0, 5.3, 0.0, 0.1,
            -0.6, -9.1, -0.3, -0.1,
            -0.9, 0.4, 0.0, 0.1,
            1.5, -4.2, -0.1, 0.0,
            0.9, -3.8, -0.1, -0.1,
            -2.7, 0.9, 0.0, 0.2,
            -3.9, -9.1, 0.0, 0.0,
            2.9, 0.0, 0.0, 0.0,
            -1.5, 0.0, 0.0, 0.0,
            -2.5, 2.9, 0.0, 0.1,
            2.4, -0.6, 0.0, 0.0,
            -0.6, 0.2, 0.0, 0.1,
            -0.1, 0.5, -0.1, 0.0,
            -0.6, -0.3, 0.0, 0.0,
            -0.1, -1.2, 0.0, 0.1,
            1.1, -1.7, -0.1, 0.0,
            -1.0, -2.9, -0.1, 0.0,
            -0.2, -1.8, -0.1, 0.0,
            2.6, -2.3, -0.1, 0.0,
            -2.0, 0.0, 0.0, 0.0,
            -0.2, -1.3, 0.0, 0.0,
            0.3, 0.7, 0.0, 0.0,
            1.2, 1.0, 0.0, -0.1,
            -1.3, -1.4, 0.0, 0.1,
            0.6, 0.0, 0.0, 0.0,
            0.6, 0.6, 0.1, 0.0,
            0.5, -0.1, 0.0, 0.0,
            -0.1, 0.8, 0.0, 0.0,
            -0.4, 0.1, 0.0, 0.0,
            -0.2, -1.0, -0.1, 0.0,
            -1.3, 0.1, 0.0, 0.0,
            -0.7, 0.2, -0.1, -0.1,
        )
    }
}
