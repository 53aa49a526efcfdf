/*
 * Hosts system UI elements in a root group that covers the whole display and only comes up when
 * the app's sku reports isEvsSerial. onReady sizes and creates the group, and onDisconnected
 * empties it; add and remove do nothing while it is inactive. On each draw pass, and on each
 * skipped draw, elements are first expired by timeout or pause state. beforeDraw then recenters
 * autoCenter elements within currentDrawRoot.
 */
package UIKit.internal.render

import UIKit.app.EvsApp
import UIKit.app.FullScreen
import UIKit.app.global.DisplayHeight
import UIKit.app.global.DisplayWidth
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.internal.ui.SystemUIElement
import UIKit.widgets.UIElement
import UIKit.widgets.UIElementsGroup

open class SystemFrame : UIElementsGroup("SystemFrame") {
    private val TAG = "SystemFrame"
    /**
     * Starts true and is set to true again on every onReady, so elements with removeOnPause are
     * dropped until onResume runs.
     */
    private var isPaused = true
    private var isActive = false
    private var currentDrawRoot: UIElementsGroup = this

    override fun getScreenX(): Float = 0f

    override fun getScreenY(): Float = 0f

    fun onReady() {
        if (isActive) {
            return
        }
        // A null sku counts as not EVS serial, so the frame stays inactive.
        if (!((sdkInstance as EvsApp).sku?.isEvsSerial() ?: false)) {
            os.logger?.debug(TAG, "onReady, skipping")
            return
        }
        os.logger?.debug(TAG, "onReady")
        isPaused = true
        setWidthHeight(DisplayWidth, DisplayHeight)
        super.create()
        isActive = true
    }

    fun onDisconnected() {
        if (!isActive) {
            return
        }
        os.logger?.debug(TAG, "onDisconnected")
        super.removeAll()
        isActive = false
    }

    override fun beforeDraw(timestampMs: Long): Boolean {
        handleTimeouts(timestampMs)
        for (i in 0 until getElements().size) {
            // Every child must be a SystemUIElement, because any other type fails this cast.
            val ee = getElements()[i] as SystemUIElement
            repositionElement(ee)
        }
        return true
    }

    private fun repositionElement(uiElement: SystemUIElement) {
        val drawRoot = currentDrawRoot
        if (uiElement.autoCenter) {
            // With a 640x480 root at (0,0) the center is (320,240), so a 100x50 element with no
            // padding is placed at (270,215).
            val cx = drawRoot.getScreenX() + drawRoot.getWidth() / 2
            val cy = drawRoot.getScreenY() + drawRoot.getHeight() / 2
            val x = cx - uiElement.getWidth() / 2f + uiElement.paddingLeft
            val y = cy - uiElement.getHeight() / 2f + uiElement.paddingTop
            uiElement.setXY(x, y)
            os.logger?.debug(
                TAG,
                "repositionElement $uiElement | x=$x y=$y | cx=$cx cy=$cy",
            )
        }
    }


    override fun add(uiElement: UIElement): UIElementsGroup {
        if (!isActive) {
            return this
        }
        os.logger?.warning(TAG, "add $uiElement")
        super.add(uiElement)
        return this
    }

    override fun remove(uiElement: UIElement): UIElementsGroup {
        if (!isActive) {
            return this
        }
        super.remove(uiElement)
        os.logger?.warning(TAG, "remove $uiElement")
        if (uiElement is SystemUIElement) {
            uiElement.onRemoved(uiElement)
        }
        return this
    }

    fun onResume() {
        if (!isPaused) {
            return
        }
        isPaused = false
    }

    fun onPause() {
        if (isPaused) {
            return
        }
        isPaused = true
    }

    /**
     * Keeps expiry running when a frame is not drawn, so timeouts don't wait on rendering.
     */
    internal fun onDrawSkipped(timestampMs: Long) {
        handleTimeouts(timestampMs)
    }

    private fun handleTimeouts(timestampMs: Long) {
        if (!hasElements)
            return
        // remove() puts a new list in place, so this one stays whole while it is walked.
        val elements = getElements()
        for (i in 0 until elements.size) {
            val ee = elements[i] as SystemUIElement
            // The pause check comes first, and continue stops the same element from being removed
            // a second time by its timeout.
            if (isPaused && ee.removeOnPause) {
                remove(ee)
                continue
            }
            if (ee.timeoutMs > 0) {
                // A timeoutMs of zero or less never expires. With addTs 1000 and timeoutMs 500,
                // the element is removed from timestamp 1501 on, because the test is strictly
                // greater than.
                val elapsed = timestampMs - ee.addTs
                if (elapsed > ee.timeoutMs) {
                    remove(ee)
                }
            }
        }
    }


    private val dummyScreen = FullScreen()
}
