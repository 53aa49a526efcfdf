/*
 * Keeps arbitrary objects by string key in an EvsCapacityCache built with capacity 50. It logs
 * each add with the cache size after the add, and each get with whether the lookup found a value.
 */
package UIKit.internal.helpers

import UIKit.app.global.os

class ResourceBinaryCache {
    private val cache = EvsCapacityCache<String, Any>(capacity = 50)

    fun add(key: String, data: Any) {
        cache[key] = data

        os.logger?.debug(osLogCategory, "adding: $key | sz=${cache.size()}")
    }

    fun get(key: String): Any? {
        val data = cache[key]

        os.logger?.debug(osLogCategory, "fetch (hit=${data != null}): ${key}")

        return data
    }

    fun clear() {
        cache.clear()
    }

    private companion object {
        private const val osLogCategory = "BinCache"
    }
}
