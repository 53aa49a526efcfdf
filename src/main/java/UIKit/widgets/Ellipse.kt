package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.data.FillStyle
import kotlin.math.ceil

/**
 * A geometric shape represents a perfect oval. A circle is a special case of the [Ellipse] in which the two radii are equal.
 * You can use this class to draw an ellipse on the canvas.
 *
 * @constructor uses default [FillableElement] constructor. Calls super : [FillableElement].
 *
 * @see Arc
 * @see Ellipse
 */

open class Ellipse : FillableElement {

    /**
     * Constructor. Use this constructor to create a [Ellipse] in Kotlin file.
     */
    constructor() : super()

    /**
     * The [Ellipse] class constructor.
     *
     * @param id the id of the view for setting colors in [OS.systemTheme][ColorTheme]
     *
     */
    constructor(id: String) : super(id)

    private var margin = 0f

    private var _radiusX = 0f
    private var _radiusY: Float = 0f

    /**
     * These are read from the getters during construction, when they are still 0; setEllipseInfo
     * passes forceSet = false and leaves them, while radiusX/radiusY read the radii drawing uses.
     */
    private var originalRadiusX: Float = radiusX
    private var originalRadiusY: Float = radiusY

    /**
     * Draws the ellipse on the given [CanvasBuffer] based on the parameters provided in the [LayerSurface].
     *
     * @param canvas the [CanvasBuffer] object on which to draw the ellipse.
     */
    override fun onDraw(canvas: CanvasBuffer) {
        // A zero radius on either axis draws nothing at all, not even super.onDraw.
        if (_radiusX != 0f && _radiusY != 0f) {
            super.onDraw(canvas)

            val fColor = getForegroundColor()
            val fillC = getFillColor()
            if (fillC != null) {
                canvas.setColor(fillC)
                // The fill grows past the outline by the margin plus half the pen, rounded up:
                // margin 2 with pen 3 adds 4 pixels to each radius. With margin 0 the fill keeps
                // the plain radii.
                val m = if (margin > 0f) margin + ceil(getPenThickness() / 2f) else 0f
                // The center is the middle of the box, since setEllipseInfo sets the width and
                // height to twice the radii.
                canvas.drawEllipse(this, getWidth() / 2, getHeight() / 2, _radiusX + m, _radiusY + m, FillStyle.fill, 0f)
            }
            if (fillC == null || fillC != fColor) {
                canvas.setColor(fColor)
                canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
                canvas.drawEllipse(this, getWidth() / 2, getHeight() / 2, _radiusX, _radiusY, FillStyle.outline, 0f)
            }
        }
    }

    /**
     * This function is only called by the framework to set the radius in the x-axis of the ellipse. To set the ellipse information,
     * use the [setEllipseInfo] function.
     *
     * @param radiusX the radius in x-axis in pixels.
     * @param forceSet is set to true if you want to change the radius of the axes of the ellipse in the parent ellipse as well which is used mostly by the widget framework.
     *
     * @return [Ellipse] the same ellipse.
     */
    private fun setRadiusXInternal(radiusX: Float, forceSet: Boolean = true): Ellipse {
        setWidth(radiusX * 2)
        if (forceSet) originalRadiusX = radiusX
        invalidate()
        return this
    }

    /**
     * This function is only called by the framework to set the radius in the y-axis of the ellipse. To set the ellipse information,
     * use the [setEllipseInfo] function.
     *
     * @param radiusY the radius in y-axis in pixels.
     * @param forceSet is set to true if you want to change the radius of the axes of the ellipse in the parent ellipse as well which is used mostly by the widget framework.
     *
     * @return [Ellipse] the same ellipse.
     */
    private fun setRadiusYInternal(radiusY: Float, forceSet: Boolean = true): Ellipse {
        setHeight(radiusY * 2)
        if (forceSet) originalRadiusY = radiusY
        invalidate()
        return this
    }

    /**
     * Returns the radius in x-axis in pixels.
     *
     * @return [Float] the radius in x-axis in pixels.
     */
    val radiusX get() = _radiusX

    /**
     * Returns the radius in y-axis in pixels.
     *
     * @return [Float] the radius in y-axis in pixels.
     */
    val radiusY get() = _radiusY

    /**
     * Returns the x-coordinate of the center of the ellipse, relative to the top left (0,0) corner of  [Page.contentView].
     *
     * @return [Float] the x-coordinate of the center of the ellipse.
     *
     * @see centerY
     * @see radiusX
     * @see radiusY
     */
    val centerX get() = getX() + radiusX

    /**
     * Returns the y-coordinate of the center of the ellipse, relative to the top left (0,0) corner of with  [Page.contentView].
     *
     * @return [Float] the y-coordinate of the center of the ellipse.
     *
     * @see centerX
     * @see radiusX
     * @see radiusY
     */
    val centerY get() = getY() + radiusY

    /**
     * Set ellipse information.
     *
     * @param centerX x coordinate of the center point of the ellipse in pixels.
     * @param centerY y coordinate of the center point of the ellipse in pixels.
     * @param radius The radius of the circle.
     *
     * @return [Ellipse] the same ellipse.
     */
    open fun setEllipseInfo(centerX: Float, centerY: Float, radius: Float): Ellipse = setEllipseInfo(centerX, centerY, radius, radius)

    /**
     * Set ellipse information.
     *
     * @param centerX x coordinate of the center point of the ellipse in pixels.
     * @param centerY y coordinate of the center point of the ellipse in pixels.
     * @param radiusX The radius of the circle in x-axis.
     * @param radiusY The radius of the circle in y-axis.
     *
     * @return [Ellipse] the same ellipse.
     */
    open fun setEllipseInfo(centerX: Float, centerY: Float, radiusX: Float, radiusY: Float): Ellipse {
        this._radiusX = radiusX
        this._radiusY = radiusY

        // x and y are set before the size; the top-left corner is the center minus the radii.
        setX(centerX - radiusX)
        setY(centerY - radiusY)
        setRadiusXInternal(radiusX, false)
        setRadiusYInternal(radiusY, false)
        return this
    }

    internal fun setOutlineMargin(pix: Float): Ellipse {
        // Negative margins are stored as 0, which turns the fill enlargement off.
        margin = pix.coerceAtLeast(0f)
        return this
    }
}
