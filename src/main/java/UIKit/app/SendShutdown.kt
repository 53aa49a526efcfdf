/*
 * Stateless singleton that tells a system canvas buffer to shut down.
 */
package UIKit.app

import UIKit.internal.canvas.SystemCanvasBuffer

private object SendShutdown : (SystemCanvasBuffer) -> Unit {
  override fun invoke(buffer: SystemCanvasBuffer) { buffer.shutdown() }
}
