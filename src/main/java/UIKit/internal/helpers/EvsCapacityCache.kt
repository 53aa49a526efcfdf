package UIKit.internal.helpers

/**
 * A map that holds at most [capacity] entries; adding past it drops the least recently used one.
 */
internal class EvsCapacityCache<K, V>(private val capacity: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > capacity
    }

    operator fun get(key: K): V? = map[key]

    operator fun set(key: K, value: V) {
        map[key] = value
    }

    fun size(): Int = map.size

    fun clear() = map.clear()
}
