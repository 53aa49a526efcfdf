/*
 * Builds triangular tables, where row n holds n+1 entries, of P_n^m(cos θ) and its derivative with
 * respect to θ for 0 ≤ m ≤ n ≤ maxN, computing each row from rows n-1 and n-2.
 */
package UIKit.internal.helpers

import kotlin.math.cos
import kotlin.math.sin

// Associated Legendre table
// P_n^m(cos θ) and derivative dP_n^m(cosθ)/dθ
internal class LegendreTable(maxN: Int, thetaRad: Float) {
    val mP: Array<FloatArray>
    val mPDeriv: Array<FloatArray>

    init {
        mP = Array(maxN + 1) { FloatArray(it + 1) }
        mPDeriv = Array(maxN + 1) { FloatArray(it + 1) }

        val cosT = cos(thetaRad)
        val sinT = sin(thetaRad)

        mP[0][0] = 1.0f
        mPDeriv[0][0] = 0.0f

        for (n in 1..maxN) {
            for (m in 0..n) {
                if (n == m) {
                    mP[n][m] = sinT * mP[n-1][m-1]  // recurrence for same (n,m)
                    mPDeriv[n][m] = cosT * mP[n-1][m-1] + sinT * mPDeriv[n-1][m-1]
                } else if (n == 1 || m == n - 1) {
                    // boundary: P_n^{n-1}
                    mP[n][m] = cosT * mP[n-1][m]
                    // This branch drops the k term because row n-2 is either absent (n = 1) or has
                    // no entry m (m = n-1), and for m = n-1 k would be zero anyway.
                    mPDeriv[n][m] = -sinT * mP[n-1][m] + cosT * mPDeriv[n-1][m]
                } else {
                    // Example: n=2, m=0 gives k = 1/(3·1) = 1/3, so P = cos²θ − 1/3.
                    val k = ((n-1)*(n-1) - m*m).toFloat() / ((2*n-1)*(2*n-3))
                    mP[n][m] = cosT * mP[n-1][m] - k * mP[n-2][m]
                    mPDeriv[n][m] = -sinT * mP[n-1][m] + cosT * mPDeriv[n-1][m] - k * mPDeriv[n-2][m]
                }
            }
        }
    }
}
