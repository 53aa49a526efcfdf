/*
 * Gives leaf elements resource readiness: before each draw it checks whether the element's
 * resource has reached the glasses. The element invalidates once when that becomes true.
 */
package UIKit.widgets

import UIKit.app.resources.UIResource

/**
 * Конечные UIElement, использующие ресурсы
 */
abstract class UIResourceElement: UIElement {
    constructor() : super()
    constructor(id: String) : super(id)

    internal override fun beforeDraw(timestampMs: Long): Boolean {
        if (!super.beforeDraw(timestampMs)) return false

        // Once the resource is ready it is not checked again until a subclass resets the flag. A
        // null resource counts as not ready.
        if (isResourceReady) return true

        val uiResource = getUIResource()
        val isReady = uiResource?.wasUploadedToGlasses() ?: false
        if (isReady != isResourceReady) {
            isResourceReady = isReady
            invalidate()
        }
        return true
    }

    abstract fun getUIResource(): UIResource?
    internal var isResourceReady = false
}
