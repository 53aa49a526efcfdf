/*
 * Holds a popup's view, alignment, timeout, close callback, animation durations and margin. showTs
 * records when the popup was shown. reTriggerTimeout refreshes showTs to the current time only
 * while the popup is visible and timeoutMs is non-zero.
 */
package UIKit.controls.popup

import UIKit.app.data.AlignV
import UIKit.app.global.os
import UIKit.widgets.UIElement

open class PopupMessage(
    val view : UIElement,
    val alignV : AlignV,
    val timeoutMs: Int,
    val onClosed: ((PopupMessage) -> Unit)? = null) {

    var enterAnimDuration = 500
    var exitAnimDuration = 500

    var marginVertical : Float = 0f

    // null while the popup is hidden
    internal var showTs : Long? = null
    fun reTriggerTimeout() {
        if(showTs == null || timeoutMs == 0) {
        } else
            showTs = os.resources.timestampMs()
    }

    val isVisible : Boolean get() = showTs != null
}
