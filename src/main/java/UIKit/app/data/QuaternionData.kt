/*
 * Immutable holder of quaternion components x, y, z and w.
 */
package UIKit.app.data

data class QuaternionData(val x: Float, val y: Float, val z: Float, val w:Float)
