/*
 * Draws a straight line from the element's origin to an end point stored as an offset from it. The
 * element's size is the absolute extent of that offset.
 */
package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.internal.helpers.toRadians
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@kotlin.ExperimentalStdlibApi
public open class Line : UIElement {

	constructor() : super() { }
	constructor(id: String) : super(id)
	constructor(x: Float, y: Float, x1: Float, y1: Float)
			: super()
	{ super.setXY(x, y)
		// Converts absolute end coordinates to an offset from (x, y); e.g. start (10,10) and end
		// (4,18) store (-6, 8) and a 6x8 size.
		toCoord(x1 - x, y1 - y) }
	constructor(id: String, x: Float, y: Float, x1: Float, y1: Float)
			: super(id)
	{ super.setXY(x, y)
		toCoord(x1 - x, y1 - y) }

	private var x2rel: Float = 0f
	private var y2rel: Float = 0f

	protected override fun onDraw(canvas: CanvasBuffer) {
		super.onDraw(canvas)
		canvas.setColor(this.getForegroundColor())
		canvas.setPenStyleInternal(_penThickness, _penShape, _lineStyle)
		canvas.drawLine(this, 0f, 0f, x2rel, y2rel)
	}

	public fun toCoord(lengthX: Float, lengthY: Float): Line {
		this.x2rel = lengthX
		this.y2rel = lengthY
		this.setWidthHeight(abs(x2rel), abs(y2rel))
		return this
	}

	/**
	 * Angle zero points toward negative y, giving offset (0, -length); growing angles turn toward
	 * positive x.
	 */
	public fun toAngle(length: Float, angle: Float): Line {
		val rad = angle.toRadians()
		return toCoord(length * sin(rad), -length * cos(rad))
	}

}
