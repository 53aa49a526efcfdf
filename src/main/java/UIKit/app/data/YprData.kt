/*
 * Immutable holder of yaw, pitch and roll values as floats.
 */
package UIKit.app.data

data class YprData(val yaw: Float, val pitch: Float, val roll:Float)
