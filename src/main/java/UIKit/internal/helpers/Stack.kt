/*
 * List-backed stack whose top is the list's tail: push appends there, and pop and peek read from
 * it.
 */
package UIKit.internal.helpers

internal data class Stack<Element>(private val array: MutableList<Element> = mutableListOf()) {
    fun tryRemoveItem(element: Element?): Boolean {
        // Removes only the first element equal to the argument and returns false when none
        // matches.
        when (val index = array.firstOrNull { it == element }) {
            null -> return false
            else -> return array.remove(index)
        }
    }

    operator fun contains(element: Element): Boolean {
        return array.contains(element)
    }

    fun push(element: Element) {
        array.add(element)
    }

    fun pop(): Element? {
        val ret = array.last()
        array.removeAt(array.lastIndex)
        return ret
    }

    fun peek(): Element? =
        array.lastOrNull()

}
