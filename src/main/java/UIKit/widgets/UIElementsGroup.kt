/*
 * Holds child elements in insertion order, with the last one topmost, and passes screen
 * attachment, creation and animation cancelling down the tree. Every structural change edits the
 * ordered set and then replaces elementsCache with a fresh copy. Iteration and getElements use
 * that copy, so a list handed out earlier is not changed by later adds or removes. A child is
 * attached and created as soon as it joins a group that is already attached or created.
 */
package UIKit.widgets

import UIKit.app.Screen
import UIKit.app.global.os

open class UIElementsGroup: UIElement {
    constructor(): super()
    constructor(id: String): super(id)

    /**
     * Depth-first search starting with the group itself. Each child is checked and then its own
     * subtree before the next child, so the first match in that order wins when ids repeat.
     */
    fun getElementById(id: String): UIElement? {
        if (this.Id == id) return this
        
        for (child in elementsCache) {
            if (child.Id == id) return child
            if (child is UIElementsGroup) {
                val res = child.getElementById(id)
                if (res != null) return res
            }
        }
        return null
    }

    val hasElements: Boolean get() = elements.size > 0
    val elementsCount: Int get() = elements.size
    fun getElements() = elementsCache

    open fun add(uiElement: UIElement) : UIElementsGroup {
        // Adding an element that is already a child moves it to the end of the order.
        if (addInternal(uiElement)) {
            invalidate()
            elementsCache = ArrayList(elements)
        }
        return this
    }

    fun addAll(uiElements: List<UIElement>) : UIElementsGroup {
        if (uiElements.isEmpty()) return this

        var changed = false
        for (i in 0 until uiElements.size) {
            // addInternal is called first, so the or never skips it. A single accepted element is
            // enough to invalidate and rebuild the cache once.
            changed = addInternal(uiElements[i]) || changed
        }
        if (changed) {
            invalidate()
            elementsCache = ArrayList(elements)
        }
        return this
    }

    open fun remove(uiElement: UIElement) : UIElementsGroup {
        // Elements owned by another group, or by no group, are ignored.
        if (uiElement.getParent() != this) return this
        removeInternal(uiElement)
        invalidate()
        elementsCache = ArrayList(elements)
        return this
    }

    open fun removeAll() : UIElementsGroup {
        if (elements.size == 0) return this
        val prevElements = elementsCache
        // The collections are replaced before the loop, so removeInternal works on already-empty
        // sets while prevElements still lists every former child to detach.
        elements = LinkedHashSet()
        elementsCache = ArrayList()
        for (e in prevElements) {
            removeInternal(e)
        }
        invalidate()
        return this
    }

    fun setTopmost(uiElement: UIElement) : UIElementsGroup {
        if (uiElement.getParent() == this) {
            if (elements.size < 2) return this
            // An element that is already last is already topmost, so nothing changes.
            if (elementsCache[elementsCache.size - 1] == uiElement) return this
            // перемещаем в самый конец
            elements.remove(uiElement)
            elements.add(uiElement)
            invalidate()
            elementsCache = ArrayList(elements)
        } else {
            add(uiElement)
        }
        return this
    }

    fun sendToBack(uiElement: UIElement) : UIElementsGroup {
        if (uiElement.getParent() == this && (elements.size <= 1 || elements.first() == uiElement)) return this
        // перемещаем в самое начало
        val prevElements = ArrayList(elementsCache)
        elements = LinkedHashSet()
        if (prevElements.remove(uiElement)) {
            elements.add(uiElement)
        } else {
            add(uiElement)
        }
        elements.addAll(prevElements)
        elementsCache = ArrayList(elements)
        invalidate()
        return this
    }


    internal override fun create() {
        // The group takes its size from its parent before its children are created, because an
        // unsized child takes the group's width and height.
        super.create()
        for (i in 0 until elementsCache.size) {
            elementsCache[i].create()
        }
    }

    internal override fun attachToScreen(screen: Screen) {
        if (attachedToScreen == screen) return
        if (isAttachedToScreen()) {
            os.logger?.error(TAG, "attachedToScreen: $this is already attached to $attachedToScreen. Can't attach to $screen")
            return
        }
        super.attachToScreen(screen)
        for (i in 0 until elementsCache.size) {
            elementsCache[i].attachToScreen(screen)
        }
    }

    internal override fun detachFromScreen() {
        // Children detach before the group itself does.
        for (i in 0 until elementsCache.size) {
            elementsCache[i].detachFromScreen()
        }
        super.detachFromScreen()
    }

    private fun addInternal(uiElement: UIElement) : Boolean {
        // Refuses the group itself, an element held by another group, and one attached to a
        // different screen, logging each case.
        if (uiElement == this) {
            os.logger?.error(TAG, "add: cant add $uiElement to itself")
            return false
        }

        val parent = uiElement.getParent()
        if (parent != null && parent != this) {
            os.logger?.error(TAG, "add: $uiElement is already attached to other parent $parent")
            return false
        }

        val screen = uiElement.attachedToScreen
        if (screen != null && screen != attachedToScreen) {
            os.logger?.error(TAG, "add: $uiElement is already attached to $screen")
            return false
        }

        if (parent == this) {
            elements.remove(uiElement)
        }
        elements.add(uiElement)
        uiElement.setParent(this)
        if (attachedToScreen != null) uiElement.attachToScreen(attachedToScreen!!)

        // An element joining an already created group is created here, because create on the group
        // returns early once it has run.
        if (wasCreated() && !uiElement.wasCreated()) {
            uiElement.create()
        }

        return true
    }

    private fun removeInternal(uiElement: UIElement) : Boolean {
        uiElement.setParent(null)
        uiElement.detachFromScreen()
        elements.remove(uiElement)
        return true
    }

    internal fun cancelAnimationsTree(): UIElement {
        // Nested groups cancel their own trees.
        super.cancelAnimations()
        for (i in 0 until elementsCache.size) {
            (elementsCache[i] as? UIElementsGroup)?.cancelAnimationsTree() ?: elementsCache[i].cancelAnimations()
        }
        return this
    }

    private val TAG = "UIElementsGroup"

    private var elements: LinkedHashSet<UIElement> = LinkedHashSet(16)
    private var elementsCache: ArrayList<UIElement> = ArrayList(0)
}
