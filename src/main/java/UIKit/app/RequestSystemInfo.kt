/*
 * Stateless singleton that asks a system canvas buffer for system info.
 */
package UIKit.app

import UIKit.internal.canvas.SystemCanvasBuffer

private object RequestSystemInfo : (SystemCanvasBuffer) -> Unit {
  override fun invoke(buffer: SystemCanvasBuffer) { buffer.requestSystemInfo() }
}
