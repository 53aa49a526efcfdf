/*
 * A last-in-first-out stack backed by an array. push appends and doubles capacity when the array
 * is full, and pop and tryPop take from the top by decrementing size. clear only resets size, so
 * old references stay in the array until they are overwritten.
 */
package UIKit.app.utils

class FastQue<E>(initSize: Int) {
    private var data = arrayOfNulls<Any>(initSize)
    var size = 0
        private set

    private var capacity = initSize

    fun isNotEmpty () : Boolean {
        return size > 0
    }

    fun push(e: E) {
        if (size >= capacity) {
            capacity *= 2
            val newdata = arrayOfNulls<Any>(capacity)
            data.copyInto(newdata)
            data = newdata
        }
        data[size++] = e
    }

    @Suppress("UNCHECKED_CAST")
    fun pop(): E {
        return data[--size] as E
    }

    @Suppress("UNCHECKED_CAST")
    fun tryPop(): E? {
        return if (size == 0)
            null
        else
            data[--size] as E
    }

    fun clear() {
        size = 0
    }

}
