package UIKit.app

import UIKit.internal.canvas.SystemCanvasBuffer

/**
 * Stateless action that calls shutdown on the given canvas buffer.
 */
private object EvsAppShutdown1 : (SystemCanvasBuffer) -> Unit {
  override fun invoke(buffer: SystemCanvasBuffer) { buffer.shutdown() }
}
