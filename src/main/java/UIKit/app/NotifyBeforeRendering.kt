/*
 * Callback that passes a stored timestamp to a listener's onBeforeRendering and logs any Exception
 * instead of letting it propagate.
 */
package UIKit.app

import UIKit.app.global.os
import UIKit.services.IEvsAppEvents

private class NotifyBeforeRendering(private val timestamp: Long) : (IEvsAppEvents)->Unit {
  override fun invoke(l: IEvsAppEvents) {
    try {
      l.onBeforeRendering(timestamp)
    } catch (e: Exception) {
      os.logger?.error("Exception", e.stackTraceToString())
    }
  }
}
