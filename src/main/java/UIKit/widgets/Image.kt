/*
 * Draws a configured image resource at the element's origin and sizes the element to the image's
 * pixel dimensions once the resource loads. setResource swaps the source, clears isResourceReady
 * and invalidates, and onDraw draws nothing until readiness is set again. isDirty reports clean
 * until the source is configured and uploaded to the glasses. Scale and rotate calls are ignored.
 */
package UIKit.widgets

import UIKit.app.CanvasBuffer
import UIKit.app.data.FillStyle
import UIKit.app.data.ImageType
import UIKit.app.data.Pivot
import UIKit.app.global.os
import UIKit.app.resources.ImgSrc

@kotlin.ExperimentalStdlibApi
public open class Image : UIResourceElement {
	private val TAG = "ImageWidget"

	constructor() : super() {}
	constructor(id: String) : super(id) {}
	constructor(image: ImgSrc) : super() { setResource(image) }
	constructor(id: String, image: ImgSrc) : super(id) { setResource(image) }

	override fun getUIResource(): ImgSrc? {
		return _imageSrc
	}

	private var _imageSrc: ImgSrc? = null

	protected override fun onDraw(canvas: CanvasBuffer) {
		if (!isResourceReady) return
		// The background is painted under png images; other image types are drawn without it.
		if (_imageSrc == null   ||   _imageSrc!!.imageType == ImageType.png) 	drawBackground(canvas)
		canvas.drawImage(this, _imageSrc!!, 0f, 0f)
	}

	public override fun isDirty(): Boolean {
		// Dirty only when the base class says so and the source is both configured and uploaded,
		// so redraws wait for the upload.
		if (_imageSrc?.wasConfigured() != true) return false
		val dirtyBase = super.isDirty()
		if (!dirtyBase) return false
		return _imageSrc?.wasUploadedToGlasses() ?: false
	}

 	public fun setResource(image: ImgSrc): Image {
		if (!image.wasConfigured()) {
			os.logger?.error(TAG, "invalid ImgSrc " + image)
			return this
		}
		// Setting the same source again is a no-op, leaving size and readiness untouched.
		if (image == _imageSrc) return this

		os.logger?.debug(TAG, "setImage " + image)

		_imageSrc = image
		// Width and height follow the image only if loadResource reports success; otherwise the
		// previous size stays.
		if (_imageSrc?.loadResource() == true) {
			setWidthHeight(_imageSrc!!.imageWidth.toFloat(), _imageSrc!!.imageHeight.toFloat())
		}
		isResourceReady = false
		this.invalidate()
		return this
	}

	protected override fun drawBorder(canvas: CanvasBuffer, color: Int, widthPix: Int, cornerRadiusPix: Float) {
		canvas.setColor(color)
		canvas.setPenThickness(widthPix)
		canvas.drawRect(this, 0f, 0f, this.getWidth(), this.getHeight(), cornerRadiusPix, FillStyle.outline)
	}

	internal override fun drawBoundingBox(canvas: CanvasBuffer, color: Int, penThickness: Int) {
		// The previous color and pen thickness are restored afterwards, so the box's pen state
		// does not carry into later drawing.
		val prevColor = canvas.color
		val prevPenThickness = canvas.penThickness
		canvas.setColor(color)
		canvas.setPenThickness(penThickness)
		canvas.drawRect(this, 0f,0f, this.getWidth(), this.getHeight(), 0f, FillStyle.outline)
		canvas.setColor(prevColor)
		canvas.setPenThickness(prevPenThickness)
	}

	public fun getResource(): ImgSrc? {
		return _imageSrc
	}

	public override fun scale(sx: Float, sy: Float): UIElement {
		return this //unscalable
	}
	public override fun scale(sx: Float, sy: Float, px: Float, py: Float, pivot: Pivot): UIElement {
		return this //unscalable
	}

	public override fun rotate(angleDegrees: Float): UIElement {
		return this //unrotatable
	}
	public override fun rotate(angleDegrees: Float, centerX: Float, centerY: Float, pivot: Pivot): UIElement {
		return this //unrotatable
	}


	public override fun toString(): String {
		return "Image: " + this.Id + " " + _imageSrc
	}

}
