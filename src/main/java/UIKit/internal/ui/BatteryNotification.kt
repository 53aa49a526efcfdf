/*
 * Shows a small bordered notification with a battery icon and the charge percentage in orange, and
 * hands the timeout to SystemUIElement. The percentage defaults to the glasses' reading at
 * construction, and nothing here updates it while the notification is visible. init sets the size
 * before createBorder runs, because the border takes its size from the element's width and height.
 * onCreate lays out the text first and then places the icon relative to the measured text.
 */
package UIKit.internal.ui

import UIKit.app.EvsApp
import UIKit.app.data.EvsColor
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.app.resources.Font
import UIKit.app.resources.ImgSrc
import UIKit.widgets.Image
import UIKit.widgets.Rect
import UIKit.widgets.Text
import UIKit.widgets.UIElement

import kotlin.ExperimentalUnsignedTypes

@ExperimentalUnsignedTypes
internal class BatteryNotification(
    private var percentage: Int = (sdkInstance as EvsApp).glasses().batteryPercentage(),
    timeout: Long,
) : SystemUIElement("BatteryNotification", timeout) {

    private val TAG = "BatteryNotification"
    private val HEIGHT = 70f
    private val WIDTH = 138f
    private val MARGIN_BETWEEN_BATTERY_AND_PERCENTAGE = 10f

    private var border: UIElement
    private var percentageText = Text("percentageText")
    private val batteryIcon = Image("batteryIcon")
    private var color = EvsColor.Orange.rgba

    init {
        setHeight(HEIGHT)
        setWidth(WIDTH)
        border = createBorder(this, 2, "batteryNotification", color)
    }

    override fun onCreate() {
        super.onCreate()

        add(border)
        val imgSrcBatteryIcon =
            ImgSrc("battery_medium.png", ImgSrc.Slot.s31)

        batteryIcon.setResource(imgSrcBatteryIcon)

        percentageText.setText("$percentage%")
        percentageText.setResource(Font.StockFont.Medium)
        // Shifts the text centre right of the element's middle to leave room for the icon; with a
        // 30-pixel icon the centre is (138 + 30 + 10) / 2 = 89.
        percentageText.setCenter((getWidth() + batteryIcon.getWidth() + MARGIN_BETWEEN_BATTERY_AND_PERCENTAGE) / 2)
        percentageText.setForegroundColor(color)
        // The +5 here and the -4 below are fixed pixel nudges applied after centring on the
        // measured heights.
        percentageText.setY(getHeight() / 2 - percentageText.getMeasuredContentHeight() / 2 + 5)

        // Puts the icon left of the text, leaving the margin between them, using half the measured
        // text width taken from the text's x position.
        batteryIcon.setX(percentageText.getX() - percentageText.getMeasuredContentWidth() / 2 - batteryIcon.getWidth() - MARGIN_BETWEEN_BATTERY_AND_PERCENTAGE)
        batteryIcon.setY(percentageText.getY() + percentageText.getMeasuredContentHeight() / 2 - batteryIcon.getHeight() / 2 - 4)

        add(percentageText)
        add(batteryIcon)

        os.logger?.log(TAG, "notification is being shown")
    }

    private fun createBorder(
        element: UIElement,
        widthPix: Int,
        tag: String,
        foregroundColor: Int,
        backgroundColor: Int = EvsColor.Black.rgba
    ): Rect {
        val border = Rect(tag)
        border.setFillColor(backgroundColor)
        border.setForegroundColor(foregroundColor)
        border.setPenThickness(widthPix)
        border.setOutlineMargin(1f)
        // Moves the border outward by half the pen width plus one; with widthPix 2 the offset is
        // 2, so the rect starts at (-2, -2) and measures 140 by 72.
        val widthOffset = widthPix / 2f + 1
        border.setX(-widthOffset)
        border.setY(-widthOffset)
        border.setWidth(element.getWidth() + widthOffset)
        border.setHeight(element.getHeight() + widthOffset)
        border.setRoundedCorners(8f)
        return border
    }
}
