package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.data.RotationDirection
import UIKit.app.global.os
import kotlin.math.cos
import kotlin.math.sin

/**
 * A geometric shape represents a portion of a [Ellipse], or an arc on the boundary of a [Circle].
 * You can use this [Arc] class to draw an arc on the canvas, with additional information about the center, radius, start angle, and end angle latter on.
 * *
 * @constructor uses default [UIElement] constructor. Calls super : [UIElement].
 *
 *
 * @see Circle
 */
open class Arc : UIElement {

    private val TAG = "ArcWidget"

    /**
     * x coordinate relative to the top left (0,0) corner of this element, in pixels, of the center of the arc.
     */
    protected var centerRelX = 0.0f
        private set

    /**
     * y coordinate relative to the top left (0,0) corner of this element, in pixels, of the center of the arc.
     */
    protected var centerRelY = 0.0f
        private set

    /**
     * Radius of the arc
     */
    protected var radiusPix = 0f
        private set

    /**
     * from part of the arc
     */
    protected var angleFromDegree = 0f
        private set

    /**
     *  to part of the arc
     */
    protected var angleToDegree = 0f
        private set

    /**
     * Direction of the arc
     * cw - clockwise
     * ccw - counterclockwise
     */
    protected var rotationDirection = RotationDirection.cw
        private set

    private var edgeStartColor: Int? = null
    private var edgeEndColor: Int? = null
    /**
     * Constructor. Use this constructor to create an [Arc] in Kotlin file.
     */
    constructor() : super()

    /**
     * The [Arc] class constructor.
     *
     * @param id the id of the view for setting colors in [OS.systemTheme][ColorTheme]
     *
     */
    constructor(id: String) : super(id)

    /**
     * Order matters: the arc is drawn before the edges, so edge lines paint over the arc where
     * they meet it.
     */
    override fun onDraw(canvas: CanvasBuffer) {
        super.onDraw(canvas)
        drawArc(canvas)
        drawEdges(canvas)
    }

    /**
     * Draws the arc on the given [CanvasBuffer] based on the parameters provided in the [LayerSurface] and the [direction][Arc.direction].
     *
     * @param canvas the [CanvasBuffer] object on which to draw the arc.
     */
    internal open fun drawArc(canvas: CanvasBuffer) {
        canvas.setColor(getForegroundColor())
        canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
        // For ccw the two angles are swapped, so the canvas always receives a clockwise span;
        // drawing from angleTo to angleFrom clockwise traces the counterclockwise arc.
        if (rotationDirection == RotationDirection.cw) {
            canvas.drawArc(this, centerRelX, centerRelY, radiusPix, angleFromDegree, angleToDegree)
        } else {
            canvas.drawArc(this, centerRelX, centerRelY, radiusPix, angleToDegree, angleFromDegree)
        }
    }

    /**
     * Edge endpoints are computed around (radiusPix, radiusPix), the local center that setArcInfo
     * also stores in centerRelX/centerRelY, so they meet the arc only while those stay equal.
     */
    private fun drawEdges(canvas: CanvasBuffer) {
        edgeStartColor?.let {
            // Angle 0 is 12 o'clock and grows clockwise, so x uses sin and y subtracts cos (screen
            // y grows downward); at 90 degrees with radius 10 the edge ends at (20, 10).
            val rad = angleFromDegree * Math.PI / 180
            val x = (radiusPix + radiusPix * sin(rad)).toFloat()
            val y = (radiusPix - radiusPix * cos(rad)).toFloat()
            canvas.setColor(it)
            canvas.drawLine(this, radiusPix, radiusPix, x, y)
        }

        edgeEndColor?.let {
            val rad = angleToDegree * Math.PI / 180
            val x = (radiusPix + radiusPix * sin(rad)).toFloat()
            val y = (radiusPix - radiusPix * cos(rad)).toFloat()
            canvas.setColor(it)
            canvas.drawLine(this, radiusPix, radiusPix, x, y)
        }
    }

    /**
     * Not supported for [Arc]: only logs an error and leaves the background unchanged. Use [foregroundColor] instead.
     */
    override fun setBackgroundColor(color: Int): UIElement {
        os.logger?.error(TAG, "setBackgroundColor for arc is not supported")
        return this
    }

    /**
     * Enables the edge of the arc corresponding to the angleFrom property of the [Arc] class,
     *
     * You can disable edge edge showing with the [hideStartEdge] method.
     *
     * @param color
     *
     * @return [Arc] the same [Arc].
     *
     * @see hideStartEdge
     * @see [Arc.showEndEdge]
     */
    fun showStartEdge(color: Int): Arc {
        edgeStartColor = color
        return this
    }

    /**
     * Removes start edge of the arc.
     *
     * @return [Arc] the same [Arc].
     *
     * @see showStartEdge
     * @see [Arc.showEndEdge]
     */
    fun hideStartEdge(): Arc {
        edgeStartColor = null
        return this
    }

    /**
     * Creates an edge line with the given [color][Color] at the end point of the arc element.
     * The edge line is drawn at the end point of the arc element.
     *
     * @param color The [color][Color] of the edge line.
     *
     * @return [Arc] the same [Arc].
     *
     * @see showStartEdge
     * @see [Arc.hideEndEdge]
     */
    fun showEndEdge(color: Int): Arc {
        edgeEndColor = color
        return this
    }

    /**
     * Removes the end edge of the arc.
     *
     * @return [Arc] the same [Arc].
     *
     * @see [Arc.showStartEdge]
     * @see [Arc.showEndEdge]
     */
    fun hideEndEdge(): Arc {
        edgeEndColor = null
        return this
    }

    /**
     * Sets the information of the arc.
     *
     * @param centerX x position of the center.
     * @param centerY y position of the center.
     * @param radius Radius of the arc in Pixels.
     * @param angleFromDeg from the clockwise angle in degrees. 0 value corresponds to 12 o'clock position.
     * @param angleToDeg to the clockwise angle in degrees. 0 value corresponds to 12 o'clock position.
     *
     * @return [Arc] the edited [Arc].
     *
     * @see direction
     * @see setDirection
     */
    fun setArcInfo(centerX: Float, centerY: Float, radius: Float, angleFromDeg: Float, angleToDeg: Float): Arc {
        // The stored center is local to this element: the bounding box is 2r square, so its center
        // sits at (r, r) whatever centerX/centerY were passed.
        centerRelX = radius
        centerRelY = radius
        this.radiusPix = radius
        this.angleFromDegree = angleFromDeg
        this.angleToDegree = angleToDeg
        setWidth(radius * 2)
        setHeight(radius * 2)
        // The absolute center is kept only through x and y; centerX and centerY read it back as x
        // + radius.
        setX(centerX - radius)
        setY(centerY - radius)
        return this
    }

    /**
     * Sets the direction of the arc to from clockwise to counterclockwise or backwards.
     *
     * @param rotationDirection from clockwise to counterclockwise or backwards.
     *
     * @return [Arc] the edited [Arc].
     *
     * @see setArcInfo
     */
    fun setDirection(rotationDirection: RotationDirection): Arc {
        this.rotationDirection = rotationDirection
        return this
    }

    /**
     * Returns the direction of the arc.
     *
     * @return [RotationDirection] clockwise or counterclockwise.
     *
     * @see setDirection
     * @see setArcInfo
     */
    val direction get() = rotationDirection

    /**
     * Returns the radius of the arc in pixels.
     *
     * @return the radius of the arc in pixels.
     *
     * @see centerY
     * @see centerX
     * @see angleFromDeg
     * @see angleToDeg
     * @see isBetween
     * @see isBetweenOrEqual
     * @see setArcInfo
     */
    val radius: Float get() = radiusPix

    /**
     * Returns the x-coordinate of the center of the arc, relative to the top left (0,0) corner of  [Page.contentView].
     *
     * @return the x-coordinate of the center of the arc.
     *
     * @see centerY
     * @see radius
     * @see angleFromDeg
     * @see angleToDeg
     * @see isBetween
     * @see isBetweenOrEqual
     * @see setArcInfo
     */
    val centerX get() = getX() + radiusPix

    /**
     * Returns the y-coordinate of the center of the arc, relative to the top left (0,0) corner of [Page.contentView].
     *
     * @return the y-coordinate of the center of the arc.
     *
     * @see centerY
     * @see radius
     * @see angleFromDeg
     * @see angleToDeg
     * @see isBetween
     * @see isBetweenOrEqual
     * @see setArcInfo
     *
     */
    val centerY get() = getY() + radiusPix

    /**
     * Returns the angle, in degrees, at which the arc starts rotating. It does not mean that the radius of the arc is in this angle.
     *
     * @return the angle, in degrees, at which the arc starts rotating.
     *
     * @see radius
     * @see centerY
     * @see centerX
     * @see angleToDeg
     * @see isBetween
     * @see isBetweenOrEqual
     * @see setArcInfo
     */
    val angleFromDeg get() = angleFromDegree

    /**
     * Returns the angle, in degrees, at which the arc finishes rotating.
     *
     * @return the angle, in degrees, at which the arc finishes rotating.
     *
     * @see radius
     * @see centerY
     * @see centerX
     * @see angleFromDeg
     * @see isBetween
     * @see isBetweenOrEqual
     * @see setArcInfo
     */
    val angleToDeg get() = angleToDegree

    /**
     * Checks if the given degree is between [angleFromDeg] and [angleToDeg] of the arc.
     * If the angle of the arc is from 270 to 90 degrees and the given [degree][angleDeg] is 0, it should also return true.
     * Concerning the direction of the arc does not change the result.
     *
     * @param angleDeg The degree to check.
     *
     * @return true if degree between degree of the arc.
     *
     * @see isBetweenOrEqual
     * @see angleFromDeg
     * @see angleToDeg
     * @see direction
     * @see setDirection
     * @see setArcInfo
     */
    fun isBetween(angleDeg: Float): Boolean = isAngleBetween(angleDeg, false)

    /**
     * Checks if the given degree is between angleTo nad angleFrom of the arc or is equal to angleTo of the arc.
     * Concerning the direction of the arc does not change the result.
     * If the angle of the arc is from 270 to 90 degrees and the given [degree][angleDeg] is 0, it should also return true.
     *
     * @param angleDeg The degree to check.
     *
     * @return true if degree between angleFrom and angleTo of the arc.
     *
     * @see isBetween
     * @see angleFromDeg
     * @see angleToDeg
     * @see direction
     * @see setDirection
     * @see setArcInfo
     */
    fun isBetweenOrEqual(angleDeg: Float): Boolean = isAngleBetween(angleDeg, true)

    /**
     * Both spans are normalised into [0, 360) measured clockwise from the start angle, so
     * wrap-around works: from 270 to 90 gives span 180, and check 0 gives 90, which is inside.
     */
    private fun isAngleBetween(check: Float, orEqual: Boolean): Boolean {
        // Start and end are swapped for ccw so the tested span matches the one drawArc passes to
        // the canvas.
        val from: Float = if (rotationDirection == RotationDirection.cw) angleFromDegree else angleToDegree
        val to: Float = if (rotationDirection == RotationDirection.cw) angleToDegree else angleFromDegree

        // The +180, mod, -180 maps into [-180, 180), and the next line lifts negatives into [180,
        // 360); the net result is a plain modulo 360.
        var angleToFrom = (to - from + 180).mod(360f) - 180
        if (angleToFrom < 0) angleToFrom += 360

        var checkFrom = (check - from + 180).mod(360f) - 180
        if (checkFrom < 0) checkFrom += 360

        // The strict form excludes both ends: 0 is the start angle and angleToFrom is the end. The
        // inclusive form accepts both, so a zero-length span (from equals to) matches only its own
        // angle.
        return if (orEqual) (checkFrom <= angleToFrom) else checkFrom < angleToFrom && checkFrom > 0
    }

}
