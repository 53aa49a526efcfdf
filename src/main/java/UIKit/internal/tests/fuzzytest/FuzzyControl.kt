/*
 * Stress-tests the canvas command pipeline: each time this element draws, it emits a random number
 * of randomly chosen drawing commands with random arguments into the frame's queue, routes a
 * random share of system commands into a separate buffer, optionally flips random bits in both
 * buffers, and sends the system buffer itself. Commands are built once as wrapper objects that
 * pair argument generators with SystemCanvasBuffer member references, and they draw fresh
 * arguments on every invoke. Repeating an entry in the command tables weights how often it is
 * picked. All randomness comes from the shared top-level generator r.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.app.CanvasBuffer
import UIKit.app.EvsApp
import UIKit.app.data.Align
import UIKit.app.data.FontType
import UIKit.app.data.ImageType
import UIKit.app.data.LineStyle
import UIKit.app.data.PenShape
import UIKit.app.global.sdkInstance
import UIKit.app.tech.DeviceType
import UIKit.interfaces.SendPriority
import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.canvas.createSystemCanvasBuffer
import UIKit.internal.helpers.FontSlot
import UIKit.internal.helpers.ImageSlot
import UIKit.internal.helpers.ScreenMode
import UIKit.internal.helpers.SlotType
import UIKit.widgets.UIElement
import kotlin.ExperimentalUnsignedTypes
import kotlin.jvm.functions.Function8
import kotlin.math.roundToInt
import UIKit.app.data.FillStyle
import kotlin.random.Random

@ExperimentalUnsignedTypes
internal class FuzzyControl(val fuzzyData: FuzzyTest.FuzzyTestData) : UIElement("FuzzyUI") {

    /**
     * Scratch buffer shared by every string generator returned from getRandomString; it is cleared
     * at the start of each generated string.
     */
    private val sb = StringBuilder(256)

    // ---------------------------------------------------------------------------------------------

    internal fun getRandomFontSlot(): FontSlot {
        val values = FontSlot.values()
        return values[r.nextInt(values.size)]
    }
    internal fun getRandomFontSlotB(): Int {
        return getRandomFontSlot().rawValue
    }

    internal fun getRandomImageSlot() : ImageSlot {
        val values = ImageSlot.values()
        return values[r.nextInt(values.size)]
    }
    internal fun getRandomImageSlotB(): Int {
        return getRandomImageSlot().rawValue
    }
    internal fun getRandomAlign() : Align {
        val values = Align.values()
        return values[r.nextInt(values.size)]
    }

    /**
     * Returns a generator rather than a string, so each drawText call gets new text. nextInt(0,
     * length) excludes length and the loop is inclusive, so a string has 1..length characters;
     * length 140 gives 1 to 140. length must be above zero, because nextInt throws on an empty
     * range.
     */
    private fun getRandomString(length: Int): () -> ByteArray {
        // code points 0..163 (ASCII and part of Latin-1) and 8467..9674 (letterlike symbols to geometric shapes)
        val charset =
            (0x0000..0x00a3) + (0x2113..0x25ca)
        return {
            sb.clear();
            val nextInt = r.nextInt(0, length)
            for (i in 0..nextInt) {
                sb.append(charset[r.nextInt(charset.size)].toChar())
            }
            // The text is UTF-8 encoded, so characters from the upper range take three bytes each,
            // and the byte count can reach three times the character count.
            sb.toString().encodeToByteArray()
        }
    }
    // ---------------------------------------------------------------------------------------------

    internal fun getRandomByte() = r.nextBytes(1)[0]
    internal fun getRandomBoolean() = r.nextBoolean()

    internal fun getRandomInt() = r.nextInt()

    /**
     * The returned generator picks from min inclusive to max exclusive; toShort keeps only the low
     * 16 bits of values outside the Short range.
     */
    private fun getRandomShort(min:Int, max: Int): () -> Short {
        return { r.nextInt(min, max).toShort() }
    }

    // ---------------------------------------------------------------------------------------------

    internal fun getRandomFontType(): FontType {
        // only sif_2bpp fonts are generated
        return FontType.sif_2bpp
    }

    internal fun getRandomPenShape() : PenShape {
        val values = PenShape.values()
        return values[r.nextInt(values.size)]
    }
    internal fun getRandomLineStyle(): LineStyle {
        val values = LineStyle.values()
        return values[r.nextInt(values.size)]

    }

    internal fun getRandomSlotType(): SlotType {
        val values = SlotType.values()
        return values[r.nextInt(values.size)]
    }

    internal fun getRandomScreenMode(): ScreenMode {
        val values = ScreenMode.values()
        return values[r.nextInt(values.size)]
    }

    /**
     * Picks uniformly from these eight device types.
     */
    internal fun getRandomDevice(): DeviceType {
        val vals = listOf<DeviceType>(
            DeviceType.touch,
            DeviceType.proximity,
            DeviceType.mag,
            DeviceType.gyro,
            DeviceType.acc,
            DeviceType.ambient,
            DeviceType.auto_bri,
            DeviceType.ans
        )
        return vals[r.nextInt(vals.size)]
    }

    /**
     * The extra byte for enableDevice is always 0.
     */
    internal fun getRandomDeviceExtra(): Byte {
        return 0
    }

    /**
     * The generator picks a new image from the matching list on each call, and any type other than
     * jpg falls back to the PNG list. The chosen list must not be empty, since nextInt(0) throws.
     */
    private fun getRandomImage(type: ImageType): () -> ByteArray {
        return when (type) {
            ImageType.png -> { { fuzzyData.pngImages[r.nextInt(fuzzyData.pngImages.size)] } }
            ImageType.jpg -> { { fuzzyData.jpegImages[r.nextInt(fuzzyData.jpegImages.size)] } }
            else -> { { fuzzyData.pngImages[r.nextInt(fuzzyData.pngImages.size)] } }
        }
    }

    internal fun getRandomFont(): ByteArray {
        return fuzzyData.fonts[r.nextInt(fuzzyData.fonts.size)]
    }

    // ---------------------------------------------------------------------------------------------

    private fun getRandomX() : () -> Float {
        // The range spills past both edges of the screen: with screenWidth 100 and scale factor 1,
        // x runs from -50 to 130.
        return getRandomFloat(
            -0.5f * fuzzyData.screenWidth * fuzzyData.paramsRangeScaleFactor,
            1.3f * fuzzyData.screenWidth * fuzzyData.paramsRangeScaleFactor
        )
    }
    private fun getRandomY() : () -> Float {
        return getRandomFloat(
            -0.5f * fuzzyData.screenHeight * fuzzyData.paramsRangeScaleFactor,
            1.3f * fuzzyData.screenHeight * fuzzyData.paramsRangeScaleFactor
        )
    }
    private fun getRandomW() : () -> Float {
        // Widths start at zero and reach 1.3 times the scaled width; heights reach only 1.1 times
        // the scaled height.
        return getRandomFloat(
            0.0f,
            1.3f * fuzzyData.screenWidth * fuzzyData.paramsRangeScaleFactor)
    }
    private fun getRandomH() : () -> Float {
        return getRandomFloat(
            0.0f,
            1.1f * fuzzyData.screenHeight * fuzzyData.paramsRangeScaleFactor)
    }

    // ---------------------------------------------------------------------------------------------

    private val copyToScreen =
        Function4(
            getRandomX(), getRandomY(),
            getRandomW(), getRandomH(),
            SystemCanvasBuffer::copyToScreen
        )

    private val clearRect =
        Function4(
            getRandomX(), getRandomY(),
            getRandomW(), getRandomH(),
            SystemCanvasBuffer::clearRect
        )

    private val loadPngImage =
        Function3(
            ::getRandomImageSlot,
            getRandomImage(ImageType.png),
            { ImageType.png },
            SystemCanvasBuffer::loadImageInternal
        )
    private val loadJpegImage =
        Function3(
            ::getRandomImageSlot,
            getRandomImage(ImageType.jpg),
            { ImageType.jpg },
            SystemCanvasBuffer::loadImageInternal
        )
    private val loadFont =
        Function3(
            ::getRandomFontSlot,
            ::getRandomFont,
            ::getRandomFontType,
            SystemCanvasBuffer::loadFontInternal
        )

    /**
     * Images are addressed by the raw slot number here, not by the ImageSlot value used when
     * loading.
     */
    private val drawImage =
        Function3(
            ::getRandomImageSlotB,
            getRandomX(),
            getRandomY(),
            SystemCanvasBuffer::drawImageInternal
        )
    private val drawSprite =
        Function7(
            ::getRandomImageSlotB,
            getRandomX(),
            getRandomY(),
            getRandomX(),
            getRandomY(),
            getRandomW(),
            getRandomH(),
            SystemCanvasBuffer::drawSpriteImageInternal
        )

    private val drawText =
        Function5(
            ::getRandomFontSlotB,
            getRandomX(),
            getRandomY(),
            getRandomString((140.0f * fuzzyData.paramsRangeScaleFactor).toInt()),
            ::getRandomAlign,
            SystemCanvasBuffer::drawTextInternal
        )

    /**
     * The fifth argument ranges from -1 to 50, so negative values are included as well.
     */
    private val drawRect =
        Function6(
            getRandomX(),
            getRandomY(),
            getRandomW(),
            getRandomH(),
            getRandomFloat(-1f, 50f),
            ::getRandomFillStyle,
            SystemCanvasBuffer::drawRectInternal
        )
    private val drawEllipse =
        Function6(
            getRandomX(),
            getRandomY(),
            getRandomW(),
            getRandomH(),
            ::getRandomFillStyle,
            getRandomFloat(-1f, 370f),
            SystemCanvasBuffer::drawEllipseInternal
        )
    private val drawLine =
        Function4(
            getRandomX(),
            getRandomY(),
            getRandomX(),
            getRandomY(),
            SystemCanvasBuffer::drawLineInternal
        )
    /**
     * Both trailing angle-like arguments span -400 to 400 times the scale factor, so they can go
     * past a full turn in either direction.
     */
    private val drawArc =
        Function5(
            getRandomX(),
            getRandomY(),
            getRandomW(),
            getRandomFloat(-400f * fuzzyData.paramsRangeScaleFactor,
                400.0f * fuzzyData.paramsRangeScaleFactor),
            getRandomFloat( -400f * fuzzyData.paramsRangeScaleFactor,
                400.0f * fuzzyData.paramsRangeScaleFactor),
            SystemCanvasBuffer::drawArcInternal
        )

    /**
     * Any 32-bit int can come out, so every bit of the colour value gets exercised.
     */
    private val setColor = Function1(::getRandomInt, SystemCanvasBuffer::setColor)

    private val setPenStyle =
        Function3(
            { r.nextInt() },
            ::getRandomPenShape,
            ::getRandomLineStyle,
            SystemCanvasBuffer::setPenStyleInternal
        )

    /**
     * Builds a random walk: it starts within -300..300 on each axis, and each further point steps
     * by another -300..300. It has 2..33 points, stored as interleaved x,y pairs; at most 66
     * floats, which fit the initial capacity of 68.
     */
    private class DrawPath : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            val xy = ArrayList<Float>(68)
            val ui = UIElement("path")

            val rf = getRandomFloat(-300.0f, 300.0f)
            var cx = rf()
            var cy = rf()
            ui.setX(0.0f)
            ui.setY(0.0f)

            val size = 2 + r.nextInt(32)
            for (i in 0 until size) {
                xy.add(cx); xy.add(cy)
                cx += rf(); cy += rf()
            }
            canvas.drawPath(ui, xy.toFloatArray(), size)
        }
    }

    private class DrawPolygon : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            val xy = ArrayList<Float>(40)
            val ui = UIElement("path")

            val rf = getRandomFloat(-300.0f, 300.0f)
            var cx = rf()
            var cy = rf()
            ui.setX(0.0f)
            ui.setY(0.0f)

            val size = 3 + r.nextInt(16)
            for (i in 0 until size) {
                xy.add(cx); xy.add(cy)
                cx += rf(); cy += rf()
            }
            // Polygons have 3..18 points, and the last argument is true only when exactly three
            // points were generated.
            canvas.drawPolygon(ui, xy.toFloatArray(), size, getRandomFillStyle(), size <= 3)
        }
    }

    // ---------------------------------------------------------------------------------------------

    private val setBrightness = Function1(getRandomShort(0x00b4, 0x00ff), SystemCanvasBuffer::setBrightness)
    private val requestSystemInfo = Function0(SystemCanvasBuffer::requestSystemInfo)
    private val requestETI = Function0(SystemCanvasBuffer::requestEtiInfo)
    private val requestCacheInfo =
        Function2(
            ::getRandomSlotType,
            ::getRandomByte,
            SystemCanvasBuffer::requestCacheInfo
        )
    private val setScreenMode =
        Function1(::getRandomScreenMode, SystemCanvasBuffer::setScreenMode)
    private val toggleDevice =
        Function3(
            ::getRandomDevice,
            ::getRandomBoolean,
            ::getRandomDeviceExtra,
            SystemCanvasBuffer::enableDevice
        )

    // ---------------------------------------------------------------------------------------------

    private val commands =
        arrayOf(
            DrawPath(),         DrawPath(), DrawPath(),DrawPath(), DrawPath(), DrawPath(),
            DrawPolygon(),         DrawPolygon(), DrawPolygon(),DrawPolygon(), DrawPolygon(), DrawPolygon(),
            clearRect, clearRect, clearRect,clearRect, clearRect, clearRect,
            drawImage, drawImage, drawImage, drawImage,
            drawSprite, drawSprite,
            drawText, drawText, drawText, drawText, drawText, drawText, drawText, drawText, drawText, drawText,
            drawRect, drawRect, drawRect, drawRect, drawRect, drawRect, drawRect,
            drawEllipse, drawEllipse, drawEllipse, drawEllipse, drawEllipse, drawEllipse,
            drawLine, drawLine, drawLine, drawLine, drawLine, drawLine, drawLine,
            drawArc, drawArc, drawArc, drawArc, drawArc, drawArc, drawArc, drawArc, drawArc,
            setColor, setColor, setColor, setColor, setColor, setColor, setColor, setColor, setColor, setColor,
            setPenStyle, setPenStyle, setPenStyle, setPenStyle, setPenStyle, setPenStyle
        )
    /**
     * These commands go to the separate system buffer; toggleDevice fills three of the ten slots.
     */
    private val systemCommands = listOf <Invokable> (
        toggleDevice, toggleDevice, toggleDevice,
        setBrightness,
        requestSystemInfo,
        requestETI,
        requestCacheInfo,
        Function0(SystemCanvasBuffer::requestPowerInfo),
        Function0(SystemCanvasBuffer::requestTinySystemInfo),
        Function0(SystemCanvasBuffer::requestSensorsCalibrationData)
    )

    // ---------------------------------------------------------------------------------------------

    private class Function0(private val func: (SystemCanvasBuffer) -> Boolean) : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            func(canvas)
        }
    }
    /**
     * Each FunctionN calls its argument generators left to right on every invoke and passes the
     * results after the canvas. The order in which values are drawn from r is therefore fixed for
     * a given command.
     */
    private class Function1<A>(private val firstArg: () -> A, private val func: (SystemCanvasBuffer, A) -> Boolean) : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            func(canvas, firstArg.invoke())
        }
    }
    private class Function2<A,B>(private val firstArg: () -> A, private val secondArg: () -> B, private val func: (SystemCanvasBuffer, A, B) -> Boolean) : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            func(canvas, firstArg.invoke(), secondArg.invoke())
        }
    }
    private class Function3<A,B,C>(private val firstArg: () -> A, private val secondArg: () -> B, private val thirdArg: () -> C, private val func: (SystemCanvasBuffer, A, B, C) -> Boolean) : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            func(canvas, firstArg.invoke(), secondArg.invoke(), thirdArg.invoke())
        }
    }
    private class Function4<A,B,C,D>(private val firstArg: () -> A, private val secondArg: () -> B,private val thirdArg: () -> C, private val fourthArg: () -> D, private val func: (SystemCanvasBuffer, A, B, C, D) -> Boolean) : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            func(canvas, firstArg.invoke(), secondArg.invoke(), thirdArg.invoke(), fourthArg.invoke())
        }
    }
    private class Function5<A,B,C,D,E>(private val firstArg: () -> A, private val secondArg: () -> B,private val thirdArg: () -> C,private val fourthArg: () -> D,
                                        private val fifthArg: () -> E,
                                        private val func: (SystemCanvasBuffer, A, B, C, D, E) -> Boolean) : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            func(canvas, firstArg.invoke(), secondArg.invoke(), thirdArg.invoke(), fourthArg.invoke(), fifthArg.invoke())
        }
    }
    private class Function6<A,B,C,D,E,F>(private val firstArg: () -> A, private val secondArg: () -> B,private val thirdArg: () -> C,private val fourthArg: () -> D,
                                          private val fifthArg: () -> E, private val sixthArg: () -> F,
                                        private val func: (SystemCanvasBuffer, A, B, C, D, E, F) -> Boolean) : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            func(canvas, firstArg.invoke(), secondArg.invoke(), thirdArg.invoke(), fourthArg.invoke(), fifthArg.invoke(), sixthArg.invoke())
        }
    }
    private class Function7<A,B,C,D,E,F,G>(private val firstArg: () -> A, private val secondArg: () -> B,private val thirdArg: () -> C,
                                            private val fourthArg: () -> D, private val fifthArg: () -> E, private val sixthArg: () -> F,
                                            private val seventhArg: () -> G, private val func: (SystemCanvasBuffer, A, B, C, D, E, F, G) -> Boolean) : Invokable {
        override fun invoke(canvas: SystemCanvasBuffer) {
            func(canvas, firstArg.invoke(), secondArg.invoke(), thirdArg.invoke(), fourthArg.invoke(), fifthArg.invoke(), sixthArg.invoke(), seventhArg.invoke())
        }
    }

    /**
     * Common shape of all commands, so both command tables can hold wrappers and the DrawPath and
     * DrawPolygon classes together.
     */
    private interface Invokable {
        operator fun invoke(canvas: SystemCanvasBuffer)
    }

    override fun onDraw(c: CanvasBuffer) {
        // The cast throws if the draw target is not a SystemCanvasBuffer.
        val canvas = c as SystemCanvasBuffer
        // The upper bound is exclusive: with min 10 and max 20, size falls between 10 and 19.
        val size = r.nextInt(fuzzyData.minCommandsPerFrame, fuzzyData.maxCommandsPerFrame)
        // A new buffer is made for each frame, so system commands never mix with the drawing
        // queue.
        val syscmdCanvas = createSystemCanvasBuffer("fuzzy", false)

        for (i in 0..size) {
            val sysRatio : Float = r.nextFloat()
            // A command is a system command when the uniform draw lands in the top
            // systemCommandsRatio of [0,1); with a ratio of 0.1, that happens for draws above 0.9.
            if (sysRatio > 1.0f - fuzzyData.systemCommandsRatio) {
                systemCommands[r.nextInt(systemCommands.size)].invoke(syscmdCanvas)
            } else {
                commands[r.nextInt(commands.size)].invoke(canvas)
            }
            // The limit is checked after a command is added, so one command can push the frame
            // past maxFrameByteSize. Only the drawing queue is measured.
            if (canvas.queue.dataSize > fuzzyData.maxFrameByteSize || i == size) {
                break
            }
        }
        if (fuzzyData.bitErrorRate > 0.0f) {
            // Inject noise into all cmd buffers
            val ques = listOf(canvas.queue, syscmdCanvas.queue)
            for (cc in ques) {
                val dataSize = cc.dataSize
                // Empty queues are skipped; nextInt(0, 0) would also throw.
                if (dataSize < 1) continue
                val buf = cc.bytes
                // calculate number of bad random bits probabilistically
                val maxBadBits =
                    ((dataSize * fuzzyData.bitErrorRate) + r.nextFloat()).roundToInt()
                for (i in 0 until maxBadBits) {
                    val byteIdx = r.nextInt(0, dataSize)
                    val bitIdx = r.nextInt(0, 8)
                    // The queue bytes are flipped in place. The same bit can be picked twice and
                    // so be restored.
                    buf[byteIdx] = (buf[byteIdx].toInt() xor (1 shl bitIdx)).toByte()
                }
            }
        }
        // Send the system cmd buffer
        if (syscmdCanvas.queue.commandsSize > 0) {
            (sdkInstance as EvsApp).commService.sendData(syscmdCanvas.endFrame(), SendPriority.High)
        }
    }

    // ---------------------------------------------------------------------------------------------

    override fun onBeforeDraw(timestampMs: Long) {
        super.onBeforeDraw(timestampMs)
        // invalidate is called before every draw, so onDraw keeps producing fresh random frames.
        invalidate()
    }

}

/**
 * Seeded from the default generator, so each run produces a different sequence.
 */
val r = Random(Random.nextInt())
/**
 * Returns a generator that picks uniformly from min inclusive to max exclusive each time it is
 * called.
 */
fun getRandomFloat(min: Float, max: Float) = { (max - min) * r.nextFloat() + min }
private inline fun <reified T : Enum<T>> getRandomEnum() = enumValues<T>()[r.nextInt(enumValues<T>().size)]
fun getRandomFillStyle() = getRandomEnum<FillStyle>()
