package UIKit.app.data

/**
 * A position in screen units, as estimated by an animation.
 */
data class Point(val x: Float, val y: Float)
