/*
 * Small extension helpers for fixed-width binary text, float clamping, angle conversion and
 * key-based value lookup in flat JSON text by plain string search.
 */
package UIKit.internal.helpers

import kotlin.math.PI

inline fun Int.toBinaryString(): String {
    var result = ""
    var n = this
    // Bits run from most significant to least, so negatives show two's complement; 5 ends in 101
    // after 29 zeros.
    for (i in 31 downTo 0) {
        val k = n shr i
        result += if (k and 1 != 0) "1" else "0"
    }
    return result
}

inline fun Short.toBinaryString(): String {
    var result = ""
    // Widening sign-extends, but only the low 16 bits print, so (-1).toShort() gives sixteen ones.
    var n = this.toInt()
    for (i in 15 downTo 0) {
        val k = n shr i
        result += if (k and 1 != 0) "1" else "0"
    }
    return result
}

internal inline fun Float.nonNegative(): Float = if (this < 0f) 0f else this

internal inline fun Boolean.ifTrue(perform: () -> Unit) {
    if (this) perform()
}

internal inline fun Float.maxToLimit(limit: Float): Float = if (this > limit) limit else this

// Lightweight lookup of a flat JSON array value by key, without a full parser
internal inline fun <reified T> String.loadJsonArray(key: String, crossinline parse: (String) -> T): Array<T>? {
    // Matching is case-insensitive and takes the first hit anywhere, so the key may match inside a
    // longer name.
    val idx = this.indexOf(key, ignoreCase = true)
    if (idx < 0) return null

    val idxs = this.indexOf("[", startIndex = idx, ignoreCase = true)
    val idxe = this.indexOf("]", startIndex = idxs, ignoreCase = true)

    if (idxs >= 0 && idxe >= 0 && idxe > idxs) {
        // Items reach parse as written, untrimmed: "[1, 2]" gives "1" and " 2", and "[]" gives one
        // empty string.
        val split = this.subSequence(idxs + 1, idxe).split(",")
        return split.map { parse(it) }.toTypedArray()
    }

    return null
}

// Lightweight lookup of a flat JSON field value by key, without a full parser
internal fun <T> String.loadJsonField(key: String, parse: (String) -> T): T? {
    val idx = this.indexOf(key, ignoreCase = true)
    if (idx < 0) return null

    val idxs = this.indexOf(":", startIndex = idx, ignoreCase = true)
    var idxe = this.indexOf(",", startIndex = idxs, ignoreCase = true)
    // The value ends at the next comma or, failing that, the next closing brace: {"a":5} with key
    // a gives "5".
    if (idxe <= 0) idxe = this.indexOf("}", startIndex = idxs, ignoreCase = true)

    if (idxs >= 0 && idxe >= 0 && idxe > idxs) {
        val v = this.subSequence(idxs + 1, idxe).toString()
        return parse(v)
    }

    return null
}

internal fun Float.toRadians(): Float = this * PI.toFloat() / 180.0f
internal fun Float.toDegrees(): Float = this * 180.0f / PI.toFloat()

internal fun Double.toDegrees(): Double = this * 180 / PI
internal fun Double.toRadians(): Double = this * PI / 180.0
