/*
 * Callback that passes a stored error code and description to a listener's onError. An Exception
 * thrown by the listener is caught and logged so the caller's loop continues.
 */
package UIKit.app

import UIKit.app.global.os
import UIKit.services.AppErrorCode
import UIKit.services.IEvsAppEvents

private class NotifyError(
  private val errCode: AppErrorCode,
  private val description: String
) : (IEvsAppEvents) -> Unit {
  override fun invoke(l: IEvsAppEvents) {
    try {
      l.onError(errCode, description)
    } catch (e: Exception) {
      os.logger?.error("Exception", e.stackTraceToString())
    }
  }
}
