/*
 * Full-screen black message with a Goodbye heading and hand icon, two green lines chosen by Mode,
 * and an orange progress bar that fills over the timeout. The mode texts are set in init, so
 * setCustomText can replace them at any point afterwards. onCreate stacks the elements top to
 * bottom using measured text heights and records startTs. onBeforeDraw then uses startTs on every
 * frame to lengthen the bar.
 */
package UIKit.internal.ui

import UIKit.app.data.EvsColor
import UIKit.app.global.DisplayHeight
import UIKit.app.global.DisplayWidth
import UIKit.app.global.os
import UIKit.app.resources.Font
import UIKit.app.resources.ImgSrc
import UIKit.widgets.Image
import UIKit.widgets.Line
import UIKit.widgets.Rect
import UIKit.widgets.Text
import UIKit.widgets.UIElement

internal class GoodbyeMessage(val timeOut: Long, val mode : Mode,
                     onRemoved: (UIElement) -> Unit = {}
): SystemUIElement("Goodbye", timeOut, onRemoved)
{
    private val TAG = "GoodbyeMessage"
    private val HEIGHT = 130f
    private val WIDTH = 200f

    private val textGoodbye: Text = Text()
    private val textUpper: Text = Text()
    private val textLower: Text = Text()

    private val goodbyeIcon = Image("handIcon", ImgSrc(nameWithExtension = "goodbye.png", slot = ImgSrc.Slot.s31))
    private val progress = Line()

    private val MARGIN_TEXT = 12
    // Zero until onCreate sets it to the display timestamp.
    private var startTs: Long = 0

    init {
        os.logger?.log(TAG, "onCreate")
        setWidthHeight(DisplayWidth, DisplayHeight)
        setBackgroundColor(EvsColor.Black.rgba)

        when (mode){
            Mode.PowerButton -> {
                textUpper.setText("Hold power button to")
                textLower.setText("turn off glasses")
            }
            Mode.LowBat -> {
                textUpper.setText("You ran out of battery")
                textLower.setText("See you again after charge!")
            }
            Mode.ManualTurnOff -> {
                textUpper.setText("Shutting down...")
                textLower.setText("")
            }
            else -> {
                textUpper.setText("")
                textLower.setText("")
            }
        }
    }

    fun setCustomText(line1: String, line2: String) {
        textUpper.setText(line1)
        textLower.setText(line2)
        // Requests a redraw so replaced text appears even after layout.
        invalidate()
    }

    override fun onBeforeDraw(timestampMs: Long) {
        super.onBeforeDraw(timestampMs)
        // The bar fills 260 ms before the timeout. With timeOut 3000 the duration is 2740, so
        // after 1370 ms progress is 0.5 and the line is (200 - 4) * 0.5 = 98 long. coerceAtMost
        // keeps it full afterwards.
        val duration = timeOut - 260
        val progressValue = ((os.resources.timestampMs() - startTs) / duration.toFloat()).coerceAtMost(1f)
        progress.toAngle((WIDTH-4)*progressValue, 90f)
    }

    override fun onCreate() {
        super.onCreate()

        textGoodbye.setText("Goodbye")
        textGoodbye.setCenter(getWidth()/2)
            .setResource(Font.StockFont.Medium)
        textGoodbye.setForegroundColor(EvsColor.White.rgba).setY(30f)

        textUpper.setCenter(getWidth()/2).setResource(Font.StockFont.Medium).setForegroundColor(EvsColor.Green.rgba)
        textLower.setCenter(getWidth()/2).setResource(Font.StockFont.Medium).setForegroundColor(EvsColor.Green.rgba)

        // Positions the heading so the heading, both lines and one margin are centred around
        // (height - HEIGHT) / 2; on a 400-pixel-high display that point is 135.
        textGoodbye.setY((getHeight() - HEIGHT) / 2 - (textGoodbye.getMeasuredContentHeight() + textUpper.getMeasuredContentHeight() + textLower.getMeasuredContentHeight() + MARGIN_TEXT) / 2)

        goodbyeIcon.setX(textGoodbye.getX() + textGoodbye.getMeasuredContentWidth()/2 + 5).setY(textGoodbye.getY())
        textUpper.setY(textGoodbye.getY() + textGoodbye.getMeasuredContentHeight() + MARGIN_TEXT)
        textLower.setY(textUpper.getY() + textUpper.getMeasuredContentHeight() + MARGIN_TEXT)

        progress.setPenThickness(5)
            .setXY((getWidth()-WIDTH)/2,
                textLower.getY() + textLower.getHeight() + MARGIN_TEXT)
            .setBackgroundColor(EvsColor.Orange.rgba)

        // Thin orange frame around the progress line, starting 2 px left of and 4 px above it,
        // WIDTH wide.
        val pRect: UIElement = Rect()
            .setForegroundColor(EvsColor.Orange.rgba)
            .setXY(progress.getX() - 2, progress.getY() - 4)
            .setWidthHeight(WIDTH, progress.getWidth() + 8)
            .setPenThickness(1)


        add(textGoodbye)
        add(goodbyeIcon)
        add(textUpper)
        add(textLower)
        add(progress)
        add(pRect)

        // Taken after layout, so progress counts from the moment the message is created.
        startTs = os.resources.timestampMs()
    }

    enum class Mode{
        PowerButton, LowBat, ManualTurnOff, Custom
    }

}
