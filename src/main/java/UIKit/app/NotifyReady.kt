/*
 * Stateless singleton callback that calls a listener's onReady and logs any Exception the listener
 * throws.
 */
package UIKit.app

import UIKit.app.global.os
import UIKit.services.IEvsAppEvents

private object NotifyReady : (IEvsAppEvents)->Unit {
  override fun invoke(l: IEvsAppEvents) {
    try {
      l.onReady()
    } catch (e: Exception) {
      os.logger?.error("Exception", e.stackTraceToString())
    }
  }
}
