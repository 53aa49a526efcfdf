/*
 * A queue backed by an array. push appends at size and doubles the array when it is full. Reads
 * move readIdx forward without removing entries, so space is only reclaimed by clear, which resets
 * both indexes. pop and peek do not check for emptiness; tryPop returns null once readIdx reaches
 * size.
 */
package UIKit.app.utils

class FastFIFO<E>(var initSize: Int) {
    private var data = arrayOfNulls<Any>(initSize)
    var size = 0
        private set

    var readIdx = 0

    fun isNotEmpty(): Boolean {
        return size > 0 && readIdx < size
    }

    fun push(e: E) {
        if (size >= initSize) {
            // initSize is doubled in place, so it always holds the current capacity.
            initSize *= 2
            val newdata = arrayOfNulls<Any>(initSize)
            data.copyInto(newdata)
            data = newdata
        }
        data[size++] = e
    }

    @Suppress("UNCHECKED_CAST")
    fun pop(): E {
        return data[readIdx++] as E
    }

    @Suppress("UNCHECKED_CAST")
    fun tryPop(): E? {
        return if (!isNotEmpty())
            null
        else
            data[readIdx++] as E
    }

    @Suppress("UNCHECKED_CAST")
    fun peek(): E {
        return data[readIdx] as E
    }

    fun set(i: Int, e: E) {
        data[i] = e
    }

    @Suppress("UNCHECKED_CAST")
    fun get(i: Int): E {
        return data[i]!! as E
    }

    fun clear() {
        readIdx = 0
        size = 0
    }

}
