/*
 * Callback that passes a stored serial and firmware version to a listener's onBeginAuth; an
 * Exception from the listener is logged, or dropped when no logger is set.
 */
package UIKit.app

import UIKit.app.global.os
import UIKit.services.IEvsAppEvents

private class NotifyBeginAuth(
  private val serial: String,
  private val fwVersion: Int,
) : (IEvsAppEvents) -> Unit {
  override fun invoke(l: IEvsAppEvents) {
    try {
      l.onBeginAuth(serial, fwVersion)
    } catch (e: Exception) {
      os.logger?.error("Exception", e.stackTraceToString())
    }
  }
}
