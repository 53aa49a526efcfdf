package UIKit.internal.ui

import UIKit.app.global.os
import UIKit.widgets.UIElement
import UIKit.widgets.UIElementsGroup

/**
 * This class defines a [UIElementsGroup] that is managed by the system. It allow setting automatic properties such as
 * [autoCenter] and [timeoutMs].
 *
 * @param id identifier of this element, for internal integrators purposes.
 * @param timeoutMs sets time out for this element. Set to non-zero value to cause this element to be removed
 * after it reaches specified number of milliseconds since the element was added to screen.
 * @param onRemoved callback invoked with this element when it is removed.
 */
internal open class SystemUIElement(id: String,
                             val timeoutMs: Long = 0,
                             val onRemoved: (UIElement) -> Unit = {}) :
    UIElementsGroup(id) {

  /**
   * When set to true, keeps the group centered horizontally on the screen.
   */
  var autoCenter = true

  /**
   * When set to true, this element is automatically removed to prevent from being on the screen when application
   * goes into the background. When the application returns to the foreground, the group is automatically added.
   */
  var removeOnPause = false

  /**
   * Amount of pixels added to the top/left side of this group when centered on the screen. Use it if centered group
   * must be slightly adjusted horizontally or vertically to fit the screen.
   */
  var paddingTop: Float = 0f
  // Both paddings are offsets in pixels and default to no shift.
  var paddingLeft: Float = 0f

  // Captured once, when the element is constructed. A timeout measured from this value starts at
  // construction, not at the moment the element is added to a screen.
  var addTs = os.resources.timestampMs()
}
