/*
 * Builds a high-priority status screen with centered text and a progress line below it; onCreate
 * places both from the screen size, and setProgress resizes and recolors the line.
 */
package UIKit.internal.ui

import UIKit.app.Screen
import UIKit.app.data.Align
import UIKit.app.data.EvsColor
import UIKit.app.global.os
import UIKit.app.resources.Font
import UIKit.interfaces.SendPriority
import UIKit.widgets.Line
import UIKit.widgets.Text

class OtaScreen : Screen("otaScreen") {
  val text = Text("txtOtaStatus")
  private val line = Line("progress")
  private var margin = 0f
  val rate = ScreenRenderRate.efficient

  override fun onCreate() {
    super.onCreate()

    screenPriority = SendPriority.High
    os.logger?.warning("OtaService", "Starting ota with render=$rate")
    setScreenRenderRate(rate)
    text.setResource(Font.StockFont.Small)
    text.setTextAlign(Align.center)
    text.setForegroundColor(EvsColor.White.rgba)
    text.setX((width / 2).toFloat())
    text.setY((height / 2).toFloat())
    add(text)

    margin = (width * 0.25f)
    line.setX(margin)
    line.setY((height / 2 + 40).toFloat())
    line.setPenThickness(3)
    // Needs margin to be set first, so it must follow that assignment.
    setProgress(1)
    add(line)
  }

  fun setProgress(progress: Int) {
    // Width 640 gives margin 160, so progress 50 yields (640-320)*50/100 = 160.
    val pos: Float = ((width - 2 * margin) * progress) / 100f
    line.toAngle(pos, 90f)
    var color = EvsColor.Orange.rgba
    // Up to 30 is yellow, 70 or more is green, and anything between is orange.
    if (progress <= 30) {
      color = EvsColor.Yellow.rgba
    } else if (progress >= 70) {
      color = EvsColor.Green.rgba
    }
    line.setForegroundColor(color)
  }
}
