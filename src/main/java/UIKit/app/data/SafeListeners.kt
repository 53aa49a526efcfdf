package UIKit.app.data

import UIKit.app.global.os
import UIKit.app.utils.FastQue

/**
 * Makes it safe to add/remove an item on the list while running a forEach loop.
 */
class SafeListeners<T> {
    @PublishedApi
    internal var listeners = ArrayList<T>(4)
    @PublishedApi
    internal var pendingAdd = FastQue<T>(initSize = 4)
    @PublishedApi
    internal var pendingRemove = FastQue<T>(initSize = 4)
    @PublishedApi
    internal var pendingCount = 0

    var isLocked = false
    @PublishedApi
    internal var forEachCnt = 0

    fun add(listener: T) {
        if (listener == null) return

        // While a loop is running, changes are queued and applied after it ends, so indices stay
        // valid.
        if (forEachCnt > 0) {
            pendingAdd.push(listener)
            pendingCount++
        } else {
            listeners.add(listener)
        }
    }

    fun remove(listener: T) {
        if (listener == null) return

        // Queued removals are applied before queued adds once the outermost loop finishes.
        if (forEachCnt > 0) {
            pendingRemove.push(listener)
            pendingCount++
        }
        else {
            listeners.remove(listener)
        }
    }

    @PublishedApi
    internal inline fun forEachUnlocked(execute: (T) -> Unit) {
        // Nothing to do if empty.
        // We can safely skip isLocked check because nothing to do anyway.
        // This will avoid isLocked warning if forEach was empty and never executed.
        if (listeners.isEmpty()) return

        // Should not happen, forEach blocks recursion.
        if (forEachCnt > 0) {
            os.logger?.warning("SafeListeners", "forEachUnlocked - executing inner loop")
        }

        // Counter stays above zero for the whole loop, so add and remove defer.
        forEachCnt++

        val l = listeners.size
        for (i in 0 until l) {
            try {
                execute(listeners[i])
            } catch (e: Exception) {
                os.logger?.error("Exception", e.stackTraceToString())
            }
        }

        forEachCnt--

        if (forEachCnt <= 0) {
//			 Just to make sure it will never be -1, Negative will disable our locking mechanism
            forEachCnt = 0

            if (pendingCount > 0) {
                // Removals go first, so an item removed then re-added in one pass ends up present.
                while (pendingRemove.isNotEmpty()) {
                    listeners.remove(pendingRemove.pop()!!)
                }

                while (pendingAdd.isNotEmpty()) {
                    listeners.add(pendingAdd.pop()!!)
                }
                pendingCount = 0
            }
        }
    }

    inline fun forEach(execute: (T) -> Unit) {
        // Throws on a nested call; the inner forEachUnlocked skips this check.
        if (isLocked) {
            // Block recursion.
            throw IllegalStateException("Cant run forEach when the isLocked==true")
        }

        isLocked = true

        forEachUnlocked(execute)

        // Not reached if execute throws a non-Exception Throwable, leaving the list locked.
        isLocked = false
    }

    /**
     * Does not reset pendingCount.
     */
    fun clear() {
        listeners.clear()
        pendingAdd.clear()
        pendingRemove.clear()
    }

    fun size(): Int {
        return listeners.size
    }
}
