/*
 * Wraps a fused-sensor float array and reads fixed slots from it: slot 3 marks validity, slots 0–2
 * and 8 give the quaternion, 4–6 the YprData values and 7 the calibration status.
 */
package UIKit.interfaces

import UIKit.app.data.CalibrationStatus
import UIKit.app.data.QuaternionData
import UIKit.app.data.YprData

// LOS data structure for quaternion-based fused sensors data
class LosData(private val rawData: FloatArray, private var hasQuaternions: Boolean,
    private var hasYpr: Boolean
)
{
    fun isValid(): Boolean
    {
        // Valid only when slot 3 holds exactly 1.0f; the getters read their slots whatever this or
        // the has-flags say.
        return (rawData[3] == 1.0f)
    }
    fun hasQuaternions() = hasQuaternions
    fun hasYpr() = hasYpr

    fun getQuaternions(): QuaternionData
    {
        return QuaternionData(
            rawData[0],
            rawData[1],
            rawData[2],
            rawData[8]
        )
    }

    fun getYpr(): YprData
    {
        return YprData(rawData[4], rawData[5], rawData[6])
    }

    fun getCalibrationStatus(): CalibrationStatus
    {
        return rawData[7].toCalibrationStatus()
    }
}
