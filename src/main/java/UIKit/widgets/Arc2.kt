package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.data.RotationDirection

/**
 * This [Arc2] class is used to represent another type of [Arc] element whose portion is different.
 * It is like a [Pie] slice but the center of the [Arc2] is empty.
 * You can use this [Arc2] class to draw an arc on the canvas, with additional information about the color of the portions of the [Arc2].
 *
 * @constructor uses default [Arc] constructor. Calls super : [Arc].
 *
 * @see Circle
 * @see Arc
 */
open class Arc2 : Arc {

    private val TAG = "Arc2Widget"

    /**
     * Constructor. Use this constructor to create an [Arc2] in Kotlin file.
     */
    constructor() : super()

    /**
     * The [Arc2] class constructor.
     *
     * @param id the id of the view for setting colors in [OS.systemTheme][ColorTheme]
     *
     */
    constructor(id: String) : super(id)

    private var secondaryColor: Int? = null
    private var angleSeparatorDeg = 0f

    /**
     * Sets information of the [Arc2].
     *
     * @param angleSeparatorDeg the angle that separates the two sectors of the arc (relative to 12 o'clock angle as 0).
     * @param secondaryColor the color of the secondary sector.
     *
     * @return [Arc2] the same [Arc2].
     *
     * @see setArcInfo
     */
    fun setArc2Info(angleSeparatorDeg: Float, secondaryColor: Int?): Arc2 {
        this.angleSeparatorDeg = angleSeparatorDeg
        this.secondaryColor = secondaryColor
        invalidate()
        return this
    }

    override fun drawArc(canvas: CanvasBuffer) {
        // The split is drawn only when the separator lies strictly inside the span; a separator on
        // either end, or outside it, falls back to one plain arc in the foreground color.
        if (isBetween(angleSeparatorDeg)) {
            // Both pieces are drawn clockwise: start to separator, then separator to end, matching
            // the span Arc.drawArc gives the canvas.
            val fromAngle = if (rotationDirection == RotationDirection.cw) angleFromDegree else angleToDegree
            val toAngle = if (rotationDirection == RotationDirection.cw) angleToDegree else angleFromDegree
            // The foreground color always covers the piece nearer to angleFrom; for ccw that is
            // the piece from the separator to the clockwise end, so the two colors swap sides.
            val fcol: Int? = if (rotationDirection == RotationDirection.cw) getForegroundColor() else secondaryColor
            val scol: Int? = if (rotationDirection == RotationDirection.cw) secondaryColor else getForegroundColor()

            // A null color skips its piece, so secondaryColor = null leaves that part of the span
            // undrawn.
            fcol?.let {
                canvas.setColor(it)
                canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
                canvas.drawArc(this, centerRelX, centerRelY, radiusPix, fromAngle, angleSeparatorDeg)
            }
            scol?.let {
                canvas.setColor(it)
                canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
                canvas.drawArc(this, centerRelX, centerRelY, radiusPix, angleSeparatorDeg, toAngle)
            }
        } else {
            super.drawArc(canvas)
        }
    }
}
