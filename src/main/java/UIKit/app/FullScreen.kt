/*
 * A screen covering the whole display: its size comes from the display service on each call, and
 * both offsets are fixed at zero.
 */
package UIKit.app

open class FullScreen : Screen {
  constructor() : super()
  constructor(name: String) : super(name)

  override fun screenWidth() = evsSdkCoreInternal.displayService.width()
  override fun screenHeight() = evsSdkCoreInternal.displayService.height()
  override val screenOffsetX get() = 0f
  override val screenOffsetY get() = 0f
}
