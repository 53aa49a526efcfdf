/*
 * Turns drawing calls into commands for a remote display and appends them to one shared
 * CommandQue; each call adds one or more commands and returns whether they were pushed. Public
 * draw methods take coordinates in a UIElement's space and map them through the element's
 * transformer. Images, rectangles, ellipses and arcs are then skipped when they lie wholly outside
 * the DisplayWidth by DisplayHeight area, and internal methods encode the screen values and push
 * the command. Coordinates and sizes are multiplied by pixelScale when encoded; angles and point
 * counts are not. Color, pen style and clip box are cached so that repeating the same setting
 * queues nothing, and clear() empties the queue and forgets the cached color and pen style. Image,
 * font and video data are split into packets that fit MTU_SIZE_TO_SEND, and image or font uploads
 * and clipping depend on the firmware version in the app's system status.
 */
package UIKit.app

import UIKit.app.data.Align
import UIKit.app.data.BoundingBox
import UIKit.app.data.FillStyle
import UIKit.app.data.FontType
import UIKit.app.data.ImageType
import UIKit.app.data.LineStyle
import UIKit.app.data.PenShape
import UIKit.app.global.DisplayHeight
import UIKit.app.global.DisplayWidth
import UIKit.app.global.FRAME_ID_MAX
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.app.global.currentSysRenderId
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.resources.Font
import UIKit.app.resources.ImgSrc
import UIKit.app.resources.SpriteImgSrc
import UIKit.internal.CommandQue
import UIKit.internal.helpers.CRC
import UIKit.internal.helpers.FontSlot
import UIKit.internal.helpers.ImageSlot
import UIKit.internal.helpers.OpCode
import UIKit.internal.helpers.VideoAction
import UIKit.widgets.UIElement
import kotlin.experimental.or
import kotlin.math.min

@ExperimentalUnsignedTypes
abstract class CanvasBuffer {
    internal val TAG = "Canvas"
    /**
     * Set by copyToScreen and reset only by clear(), so it records whether the queued commands
     * include a copy to the screen.
     */
    internal var hasCopyCommand = false
    /**
     * Every command built in this class is appended here, in call order.
     */
    internal var queue = CommandQue()

    /**
     * The color and pen style cache flags are cleared by clear(), so the first setColor or pen
     * style call after a clear always queues a command.
     */
    private var _colorWasSet = false
    private var _currentColor = 0
    private var _styleWasSet = false
    private var _currentPenSize = 1
    private var _currentPenShape = PenShape.flat
    private var _currentLineStyle = LineStyle.solid;
    /**
     * Last clip box requested through clip(); clear() leaves it unchanged, so an identical clip
     * after a clear queues nothing.
     */
    internal var clipBoundingBox = BoundingBox()

    /**
     * Multiplies coordinates and sizes on their way into commands, both in roundCoord and as the
     * scale passed to add12XY.
     */
    internal var pixelScale: Float = 1.0f

    /**
     * The cache flags are reset because the commands that set color and pen style were in the
     * emptied queue; otherwise the next identical setting would be skipped and never sent.
     */
    open fun clear() {
        queue.clear()
        hasCopyCommand = false
        _colorWasSet = false
        _styleWasSet = false
    }

    /**
     * Scales and rounds half up for positive values, e.g. v = 10.3 with pixelScale 2 gives 20.6 +
     * 0.5 = 21.1, so 21. toInt truncates toward zero, so -1.2 at scale 1 gives -0.7, so 0.
     */
    protected fun roundCoord(v: Float): Int {
        return (v * pixelScale + 0.5f).toInt()
    }

    /**
     * Returns false without queuing anything until the app has system status data. Each call
     * advances the global frame id, wrapping to 0 at FRAME_ID_MAX, and sends it as a byte. A
     * region past the right or bottom edge is cut to end one pixel past the display size: for a
     * display width W, x = W - 10 and width 50 give a width of 11.
     */
    fun copyToScreen(x: Float, y: Float, width: Float, height: Float): Boolean {
        if ((sdkInstance as EvsApp).systemStatusData == null) return false;
        hasCopyCommand = true
        currentSysRenderId = (currentSysRenderId + 1) % FRAME_ID_MAX
        var xFinal = x
        var yFinal = y
        var widthFinal = width
        var heightFinal = height
        if (xFinal + width > DisplayWidth) widthFinal = DisplayWidth - xFinal + 1
        if (yFinal + height > DisplayHeight) heightFinal = DisplayHeight - yFinal + 1
        return copyToScreenInternal(xFinal, yFinal, widthFinal, heightFinal, currentSysRenderId.toUByte())
    }

    internal fun copyToScreenInternal(xFinal: Float, yFinal: Float, widthFinal: Float, heightFinal: Float, frameId: UByte): Boolean {
        val scale = pixelScale
        with (queue.Command(copyToScreenOpCode)) {
            add(frameId)
            add12XY(xFinal, yFinal, scale)
            add12XY(widthFinal, heightFinal, scale)
            return push()
        }
    }

    internal fun clearRectInternal(xFinal: Float, yFinal: Float, widthFinal: Float, heightFinal: Float): Boolean {
        val scale = pixelScale
        with (queue.Command(clearRectOpCode)) {
            add12XY(xFinal, yFinal, scale)
            add12XY(widthFinal, heightFinal, scale)
            return push()
        }
    }

    /**
     * Negative x or y becomes 0, and a width or height larger than the display becomes the display
     * size. The size is not reduced when x or y is moved or is near the edge.
     */
    fun clearRect(x: Float, y: Float, width: Float, height: Float): Boolean {
        val xFinal = if (x < 0) 0.0f else x
        val yFinal = if (y < 0) 0.0f else y
        val widthFinal = if (width > DisplayWidth) DisplayWidth else width
        val heightFinal = if (height > DisplayHeight) DisplayHeight else height
        return clearRectInternal(xFinal, yFinal, widthFinal, heightFinal)
    }

    internal fun playVideo(action: VideoAction, x: Float, y: Float): Boolean {
        with (queue.Command(OpCode.videoPlay.rawValue)) {
            add(action.rawValue)
            add12XY(x, y, pixelScale)
            return push()
        }
    }

    /**
     * Sends bytes offset until offset + size of data as consecutive packets carrying up to
     * MTU_SIZE_TO_SEND - 4 bytes each, after a sequence byte and a 16-bit length. The sequence
     * index counts 0 to 126 and then wraps to 0. For a size of 2.5 times the payload limit, three
     * packets go out with sequence bytes 0, 1 and 0x82. Stops at the first failed push and returns
     * false; the packets already queued stay in the queue.
     */
    internal fun uploadVideo(data: ByteArray, offset: Int, size: Int): Boolean {
        val maxPayloadSize = MTU_SIZE_TO_SEND - 4
        var dataOffset = 0
        var seqIdx : Byte = 0
        while (dataOffset < size) {
            val remaining = size - dataOffset
            val toSend = min(remaining, maxPayloadSize)
            with (queue.Command(OpCode.videoUpload.rawValue)) {
                var sequence: Byte = seqIdx
                // the last packet is marked with the high bit
                if (toSend == remaining) sequence = (sequence or 0x80.toByte())
                add(sequence)
                add(toSend.toShort().toUShort())
                add(data, dataOffset + offset, dataOffset + toSend + offset)
                if (!push()) return false
            }
            dataOffset += toSend
            seqIdx = ((seqIdx +1) % 127).toByte()
        }
        return true
    }

    /**
     * Returns false and queues nothing when no firmware version is known. Each packet repeats the
     * slot, the byte offset of its chunk, the total upload size, the chunk length and the type, so
     * the receiver can place chunks by offset. These 8 header bytes fit in the 9 bytes kept free
     * of MTU_SIZE_TO_SEND.
     */
    internal open fun loadImageOrFontDataInternal(opCode: OpCode, slot: Int, data: ByteArray, crc: Int, type: Int): Boolean {
        val fwVersion = (sdkInstance as EvsApp).systemStatusData?.fw_version
        if (fwVersion != null) {
            val maxPayloadSize = MTU_SIZE_TO_SEND - 9
            // add crc to the end of data for newer firmware
            val dataToUpload = if (fwVersion > 112) data + crc.toByteArray() else data
            var counter = 0;
            var offset = 0
            while (offset < dataToUpload.size) {
                val length = minOf(dataToUpload.size - offset, maxPayloadSize) // Length to send in this packet
                with(queue.Command(opCode.rawValue)) {
                    add(slot.toByte())
                    add(offset.toShort().toUShort())
                    add(dataToUpload.size.toShort().toUShort())
                    add(length.toShort().toUShort())
                    add(type.toByte())
                    add(dataToUpload, offset, offset + length) // data
                    counter++

                    if (!push()) return false

                }
                // Advancing by the full payload size matches length on every packet but the last,
                // and after the last packet the loop ends anyway.
                offset += maxPayloadSize
            }
            return true
        }
        return false
    }

    /**
     * Writes the least significant byte first, e.g. 0x11223344 becomes the bytes 0x44, 0x33, 0x22,
     * 0x11. That is the order in which the CRC is appended to the upload.
     */
    private fun Int.toByteArray(): ByteArray {
        var number = this
        val data = ByteArray(4)
        for (i in data.indices) {
            data[i] = (number and 0xFF).toByte()
            number = number shr 8
        }
        return data
    }

    /**
     * Computes a CRC32 over the image bytes and delegates to the overload that takes a CRC, which
     * logs and uploads.
     */
    internal open fun loadImageInternal(slot: ImageSlot, imageData: ByteArray, imageType: ImageType): Boolean {
        return loadImageInternal(slot, imageData, CRC(CRC.Parameters.CRC32).calculateCRC(imageData).toInt(), imageType)
    }

    /**
     * Returns what loadImageOrFontDataInternal reports.
     */
    internal open fun loadImageInternal(slot: ImageSlot, imageData: ByteArray, resourceDataCrc32: Int, imageType: ImageType): Boolean {
        os.logger?.log("CACHE", "-----     loadImage crc=${resourceDataCrc32},0x${resourceDataCrc32.toString(16)}  ------")
        val loaded = loadImageOrFontDataInternal(OpCode.loadImage, slot.rawValue,  imageData,resourceDataCrc32,imageType.rawValue)
        os.logger?.log("CACHE", "-----     loadImage Done   ------")
        return loaded
    }

    /**
     * Computes a CRC32 over the font bytes and delegates to the overload that takes a CRC.
     */
    internal open fun loadFontInternal(slot: FontSlot, fontData: ByteArray, fontType: FontType): Boolean {
        return loadFontInternal(slot, fontData, CRC(CRC.Parameters.CRC32).calculateCRC(fontData).toInt(), fontType)
    }

    internal open fun loadFontInternal(slot: FontSlot, fontData: ByteArray, resourceDataCrc32: Int, fontType: FontType): Boolean {
        // Stock slots are refused with false, and nothing is uploaded into them.
        if (slot.isStockSlot) {
            return false
        }
        os.logger?.log("CACHE", "-----     loadFont crc=" + resourceDataCrc32 + "  ------")
        val loaded = loadImageOrFontDataInternal(OpCode.loadFont, slot.rawValue, fontData, resourceDataCrc32, fontType.rawValue)
        os.logger?.log("CACHE", "-----     loadFont Done   ------")
        return loaded
    }

    // Draw an image to the display
    fun drawImage(uiElement: UIElement, image: ImgSrc, x: Float, y: Float): Boolean {
        val xyFinal = floatArrayOf(x, y)
        val t = uiElement.getTransformer()
        t.transform(xyFinal)
        val xx = xyFinal[0]
        val yy = xyFinal[1]

        if (image is SpriteImgSrc) {
            if (yy > DisplayHeight || xx > DisplayWidth || xx + image.spriteWidth < 0 || yy + image.spriteHeight < 0) return false

            return drawSpriteImageInternal(image.getGlassesSlot(), xx, yy,
                    image.spriteX.toFloat(), image.spriteY.toFloat(),
                    image.spriteWidth.toFloat(), image.spriteHeight.toFloat())
        }
        else {
            if (yy > DisplayHeight || xx > DisplayWidth || xx + image.imageWidth < 0 || yy + image.imageHeight < 0) return false

            return drawImageInternal(image.getGlassesSlot(), xx, yy)
        }
    }

    internal fun drawImageInternal(slot: Int, x: Float, y: Float): Boolean {
        with(queue.Command(OpCode.drawImage.rawValue)) {
            add(slot.toByte())
            add12XY(x, y, pixelScale)
            return push()
        }
    }

    /**
     * The base class draws no sprites and reports failure; subclasses may override this.
     */
    internal open fun drawSpriteImageInternal(slot: Int, x: Float, y: Float, spriteX: Float, spriteY: Float, spriteWidth: Float, spriteHeight: Float): Boolean {
        return false
    }

    /**
     * An empty string returns false before any transform. The text is sent as UTF-8 bytes through
     * the same path as the ByteArray overload.
     */
    fun drawText(uiElement: UIElement, font: Font, x: Float, y: Float, text: String, alignment: Align = Align.left): Boolean {
        if (text.isEmpty()) return false

        val xyFinal = floatArrayOf(x, y)
        val t = uiElement.getTransformer()
        t.transform(xyFinal)

        return drawTextInternal(font.getGlassesSlot(), xyFinal[0], xyFinal[1], text.encodeToByteArray(), alignment)
    }

    fun drawText(uiElement: UIElement, font: Font, x: Float, y: Float, textBytes: ByteArray, alignment: Align = Align.left): Boolean {
        if (textBytes.isEmpty()) return false

        val xyFinal = floatArrayOf(x, y)
        val t = uiElement.getTransformer()
        t.transform(xyFinal)

        return drawTextInternal(font.getGlassesSlot(), xyFinal[0], xyFinal[1], textBytes, alignment)
    }


    /**
     * The byte count is written as a single byte ahead of the text bytes. Alignment is sent as its
     * raw value, not applied here.
     */
    internal fun drawTextInternal(fontSlot: Int, x: Float, y: Float, textBytes: ByteArray, alignment: Align): Boolean {
        if (textBytes.isEmpty()) return false

        with(queue.Command(drawTextOpCode)) {
            add(fontSlot.toByte())
            add12XY(x, y, pixelScale)
            add(alignment.rawValue)
            add(textBytes.size.toByte())
            add(textBytes)
            return push()
        }
    }

    /**
     * Position and size are both mapped through the transformer, but radius is not scaled. A
     * rounded rectangle is refused when twice the radius exceeds the scaled width or height:
     * radius 10 needs at least 20 in each.
     */
    fun drawRect(uiElement: UIElement, x: Float, y: Float, width: Float, height: Float, radius: Float = 0.0f, style: FillStyle = FillStyle.fill): Boolean {
        val xyFinal = floatArrayOf(x, y)
        var widthFinal = width
        var heightFinal = height

        val t = uiElement.getTransformer()
        t.transform(xyFinal)
        widthFinal *= t.getScaleX()
        heightFinal *= t.getScaleY()

        val xx = xyFinal[0]
        val yy = xyFinal[1]

        // Don't draw if outside display
        if (yy > DisplayHeight || xx > DisplayWidth || xx + widthFinal < 0 || yy + heightFinal < 0) return false
        // Don't draw if radius is too large
        if (2 * radius > widthFinal || 2 * radius > heightFinal) return false

        return drawRectInternal(xx, yy, widthFinal, heightFinal, radius, style)
    }

    fun clip(uiElement: UIElement): Boolean {
        val bb = uiElement.getBoundingBox()
        return clip(bb.topLeftX, bb.topLeftY, bb.bottomRightX, bb.bottomRightY)
    }

    /**
     * A missing status or firmware version counts as 0, so clipping is then reported as
     * unsupported.
     */
    internal fun isClipSupported(): Boolean {
        val fwVersion = (sdkInstance as EvsApp).systemStatusData?.fw_version
        return (fwVersion ?: 0) >= 114
    }

    fun clip(bb: BoundingBox): Boolean {
        return clip(bb.topLeftX, bb.topLeftY, bb.bottomRightX, bb.bottomRightY)
    }

    /**
     * Returns true at once when the requested box equals the cached one. The new box is stored
     * before the support and empty checks, so after an unsupported or empty request the same box
     * is later treated as already set and returns true.
     */
    open fun clip(topLeftX: Float, topLeftY: Float, bottomRightX: Float, bottomRightY: Float): Boolean {
        if (clipBoundingBox.isSameAs(topLeftX, topLeftY, bottomRightX, bottomRightY)) return true

        clipBoundingBox = BoundingBox(topLeftX, topLeftY, bottomRightX, bottomRightY)

        if (isClipSupported()) {
            if (clipBoundingBox.isEmpty()) return false

            // The command carries the top-left corner and then the width and height, not the
            // bottom-right corner.
            val scale = pixelScale
            with(queue.Command(OpCode.clipRect.rawValue)) {
                add12XY(clipBoundingBox.topLeftX, clipBoundingBox.topLeftY, scale)
                add12XY(clipBoundingBox.width(), clipBoundingBox.height(), scale)
                return push()
            }
        }
        return false
    }

    /**
     * The corner radius goes through roundCoord and is sent as one unsigned byte after the scaled
     * position and size.
     */
    internal fun drawRectInternal(x: Float,  y: Float,  width: Float,  height: Float, radius: Float,  style: FillStyle): Boolean {
        val scale = pixelScale
        with(queue.Command(drawRectOpCode)) {
            add12XY(x, y, scale)
            add12XY(width, height, scale)
            add(roundCoord(radius).toUByte())
            add(style.rawValue)
            return push()
        }
    }

    /**
     * The element's rotation is added to the ellipse angle, and each radius is multiplied by the
     * scale on its own axis. Culling uses the larger radius in every direction, so the ellipse is
     * treated as a square of that half-size.
     */
    fun drawEllipse(uiElement: UIElement, centerX: Float, centerY: Float, rx: Float, ry: Float, style: FillStyle, angle: Float): Boolean {
        val xyFinal = floatArrayOf(centerX, centerY)
        var rxFinal = rx
        var ryFinal = ry
        var angleFinal = angle

        val t = uiElement.getTransformer()
        t.transform(xyFinal)
        rxFinal *= t.getScaleX()
        ryFinal *= t.getScaleY()
        angleFinal += t.rotate

        val maxr: Float = kotlin.math.max(rxFinal, ryFinal)
        val xx = xyFinal[0]
        val yy = xyFinal[1]
        // Don't draw if outside display
        if (yy - maxr > DisplayHeight || xx - maxr > DisplayWidth || xx + maxr < 0 || yy + maxr < 0) return false

        return drawEllipseInternal(xx, yy, rxFinal, ryFinal, style, angleFinal)
    }

    internal fun drawEllipseInternal(centerX: Float, centerY: Float, rx: Float, ry: Float, style: FillStyle, a: Float): Boolean {
        val scale = pixelScale
        with(queue.Command(drawEllipseOpCode)) {
            add12XY(centerX, centerY, scale)
            add12XY(rx, ry, scale)
            // The fill flag shares one 16-bit field with the rounded angle, which is in degrees
            // and so not scaled like the coordinates.
            add1_15(style == FillStyle.fill, (a + 0.5f).toInt())
            return push()
        }
    }

    /**
     * Fewer than 2 points is logged as an error and returns false.
     */
    fun drawPath(uiElement: UIElement, xyPoints: FloatArray, size: Int, stride: Int = 2): Boolean {
        if (size < 2) {
            os.logger?.error("PATH", "drawPath: wrong points count ${uiElement.Id}, $size")
            return false
        }

        val t = uiElement.getTransformer()
        // With a transformer, each point is mapped into a packed copy with stride 2, and that copy
        // is sent with no added offset. Without one, the original array is used with its stride,
        // and the element's screen position is added to each point.
        if (!t.isEmpty()) {
            val xyPointsCopy = FloatArray(2 * size)
            for (i in 0 until size) {
                t.transform(xyPoints, xyPointsCopy, stride*i)
            }
            return drawPathInternal(xyPointsCopy, size, 0f, 0f, 2)
        }
        else {
            return drawPathInternal(xyPoints, size, uiElement.getScreenX(), uiElement.getScreenY(), stride)
        }
    }

    internal fun drawPathInternal(xyPoints: FloatArray, size: Int, xScreen: Float, yScreen: Float, stride: Int): Boolean
    {
        // command takes all points passed in a single queue element so a big path must be split in more than one queue element
        val maxPtsPerCommand = (MTU_SIZE_TO_SEND - 2) / 3
        var ptsAdded = 0
        val scale = pixelScale
        while (ptsAdded < size) {
            val num = min(min(maxPtsPerCommand, size - ptsAdded), 64)
            val ptsAddedNext = ptsAdded + num
            with(queue.Command(drawPathOpCode)) {
                // The first field holds a false flag with the point count of this command.
                add1_7(false, num)
                for (index in ptsAdded until ptsAddedNext) {
                    val idx = stride * index
                    add12XY(xyPoints[idx] + xScreen, xyPoints[idx + 1] + yScreen, scale)
                    ptsAdded++
                }
                if (!push()) return false
            }
            // the next part starts again from the last point sent
            if (ptsAdded != size) {
                os.logger?.debug(TAG, "Path is too large - splitting")
                // One point is resent to join the segments. For 100 points with a cap of 64, the
                // first command sends points 0 to 63 and the second sends 63 to 99, which is 37
                // points.
                ptsAdded--;
            }
        }
        return true
    }

    /**
     * Same as drawPolygonEx with no extra pixel shift.
     */
    fun drawPolygon(uiElement: UIElement, xyPoints: FloatArray, size: Int, style: FillStyle, convex: Boolean, offset: Int = 0, stride: Int = 2): Boolean
    {
        return drawPolygonEx(uiElement, xyPoints, size, 0f, 0f, style, convex, offset, stride)
    }
    fun drawPolygonEx(uiElement: UIElement, xyPoints: FloatArray, size: Int, xShiftPix: Float, yShiftPix: Float, style: FillStyle, convex: Boolean, offset: Int = 0, stride: Int = 2): Boolean
    {
        // Fewer than 3 points is logged as an error and returns false.
        if (size < 3) {
            os.logger?.error("POLY", "drawPolygon: wrong points count")
            return false
        }

        val t = uiElement.getTransformer()
        if (!t.isEmpty()) {
            val xyPointsCopy = FloatArray(2 * size)
            val end = offset + size
            for (index in offset until end) {
                t.transform(xyPoints, xyPointsCopy, stride * index)
            }
            // Only the shift is passed as the screen offset here, since the transformed copy
            // already holds mapped points starting at index 0 with stride 2.
            return drawPolygonInternal(xShiftPix, yShiftPix, xyPointsCopy, size, style, convex, 0, 2)
        }
        else {
            val xScreen = uiElement.getScreenX() + xShiftPix
            val yScreen = uiElement.getScreenY() + yShiftPix
            return drawPolygonInternal(xScreen, yScreen, xyPoints, size, style, convex, offset, stride)
        }
    }
    /**
     * All points go into one command with no splitting, unlike drawPath, and the fill flag shares
     * the first field with the point count.
     */
    internal open fun drawPolygonInternal(xScreen: Float, yScreen: Float, xyPointsCopy: FloatArray, size: Int, style: FillStyle, convex: Boolean, offset: Int, stride: Int): Boolean
    {
        val scale = pixelScale
        with(queue.Command(drawPolygonOpCode)) {
            add1_7(style == FillStyle.fill, size)
            val end = offset + size
            for (index in offset until end) {
                val idx = stride * index
                add12XY(xyPointsCopy[idx] + xScreen, xyPointsCopy[idx + 1] + yScreen, scale)
            }
            return push()
        }
    }

    /**
     * Both endpoints are mapped through the transformer. No culling is done, and pen thickness and
     * style come from the last pen style command.
     */
    fun drawLine(uiElement: UIElement, x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val xyFinal1 = floatArrayOf(x1, y1)
        val xyFinal2 = floatArrayOf(x2, y2)

        val t = uiElement.getTransformer()
        t.transform(xyFinal1)
        t.transform(xyFinal2)
        return drawLineInternal(xyFinal1[0], xyFinal1[1], xyFinal2[0], xyFinal2[1])
    }

    internal fun drawLineInternal(x0: Float, y0: Float, x1: Float, y1: Float): Boolean {
        // A zero-length line is reported as success without queuing a command.
        if (x0 == x1 && y0 == y1) return true // nothing to draw but return success

        val scale = pixelScale
        with(queue.Command(drawLineOpCode)) {
            add12XY(x0, y0, scale)
            add12XY(x1, y1, scale)
            return push()
        }
    }

    /**
     * Radius uses only the X scale, and the rotation is added to both angles before conversion.
     */
    fun drawArc(uiElement: UIElement, x: Float, y: Float, radius: Float, degreesFrom: Float, degreesTo: Float): Boolean {
        val xyFinal = floatArrayOf(x, y)
        var radiusFinal = radius
        var dFromFinal = degreesFrom
        var dToFinal = degreesTo

        val t = uiElement.getTransformer()
        t.transform(xyFinal)
        val rot = t.rotate
        radiusFinal *= t.getScaleX()
        dFromFinal += rot
        dToFinal += rot

        // Maps each angle d to (450 - d % 360) % 360, which reverses the direction and moves 0 to
        // 90. For example 0 becomes 90, 90 becomes 0 and 180 becomes 270; with Kotlin's signed
        // remainder, -90 becomes 180.
        dFromFinal = ((360 - (dFromFinal) % 360) + 90) % 360
        dToFinal = ((360 - (dToFinal) % 360) + 90) % 360

        val xx = xyFinal[0]
        val yy = xyFinal[1]
        // Don't draw if outside display
        if (yy - radiusFinal > DisplayHeight || xx - radiusFinal > DisplayWidth || xx + radiusFinal < 0 || yy + radiusFinal < 0) return false

        // Angles must always be increasing
        if (dFromFinal > dToFinal)
            drawArcInternal(xx, yy, radiusFinal, dToFinal, dFromFinal)
        else {
            drawArcInternal(xx, yy, radiusFinal, dToFinal, 360f)
            drawArcInternal(xx, yy, radiusFinal, 0f, dFromFinal)
        }
        // Returns true even when drawArcInternal failed to push.
        return true
    }

    /**
     * Radius is sent twice, as both axes. Negative angles are shifted up by 360 once, and the two
     * angles are sent smallest first.
     */
    internal fun drawArcInternal(centerX: Float, centerY: Float, radius: Float, startAngle: Float, endAngle: Float): Boolean {
        val scale = pixelScale
        with(queue.Command(drawArcOpCode)) {
            add12XY(centerX, centerY, scale)
            add12XY(radius, radius, scale)
            var a0 = startAngle
            if (a0 < 0) a0 += 360
            var a1 = endAngle
            if (a1 < 0) a1 += 360
            // Angles are in degrees, so they are not scaled like the coordinates.
            if (a0 < a1) {
                add12XY(a0, a1, 1f)
            } else {
                add12XY(a1, a0, 1f)
            }
            return push()
        }
    }

    /**
     * Only the low 24 bits are kept and compared, so 0xFF00FF00 and 0x0000FF00 are the same color
     * 0x00FF00. A repeated color returns true without a command.
     */
    fun setColor(rgba: Int): Boolean {
        if (_colorWasSet && _currentColor == (rgba and 0xFFFFFF)) return true
        _currentColor = rgba and 0xFFFFFF
        _colorWasSet = true

        with(queue.Command(colorOpCode)) {
            add(_currentColor)
            return push()
        }
    }

    /**
     * Each pen setter changes one attribute and passes the other two cached values, so all three
     * are always sent together.
     */
    fun setPenThickness(thicknessPixels: Int): Boolean {
        return setPenStyleInternal(thicknessPixels, _currentPenShape, _currentLineStyle)
    }

    fun setPenShape(shape: PenShape): Boolean {
        return setPenStyleInternal(_currentPenSize, shape, _currentLineStyle)
    }

    fun setLineStyle(lineStyle: LineStyle): Boolean {
        return setPenStyleInternal(_currentPenSize, _currentPenShape, lineStyle)
    }

    val color: Int
        get() = _currentColor

    val penThickness: Int
        get() = _currentPenSize

    internal val lineStyle: LineStyle
        get() = _currentLineStyle

    internal val penShape: PenShape
        get() = _currentPenShape

    /**
     * Returns false, and queues nothing, when all three values match the cache and a style has
     * been sent since the last clear(). Otherwise it updates the cache, queues the command and
     * returns true even if the push failed.
     */
    internal open fun setPenStyleInternal(sizePixels: Int, shape: PenShape, lineStyle: LineStyle): Boolean {
        if (_currentPenSize == sizePixels && _currentPenShape == shape && _currentLineStyle == lineStyle && _styleWasSet) return false

        _currentPenSize = sizePixels
        _currentPenShape = shape
        _currentLineStyle = lineStyle

        writePenStyleInternal(sizePixels.toFloat(), shape, lineStyle)
        _styleWasSet = true
        return true
    }

    /**
     * Thickness is scaled and rounded by roundCoord and sent as one byte, followed by shape and
     * line style sharing one byte. The push result is ignored.
     */
    internal fun writePenStyleInternal(sizePixels: Float, shape: PenShape, lineStyle: LineStyle)
    {
        with(queue.Command(penStyleOpCode)) {
            add(roundCoord(sizePixels).toByte())
            add4_4(shape.rawValue, lineStyle.rawValue);
            push()
        }
    }

    /**
     * The payload is the request id, a constant 1 byte, the timestamp, and three zero words. The
     * push result is ignored.
     */
    internal fun requestRTT(requestId: Byte, ts: Long) {
        with(queue.Command(RTTOpCode)) {
            // the timestamp is truncated to its lower 32 bits
            add(requestId)
            add(1.toByte())
            add(ts.toInt().toUInt())
            add(0u)
            add(0u)
            add(0u)
            push()
        }
    }
}
