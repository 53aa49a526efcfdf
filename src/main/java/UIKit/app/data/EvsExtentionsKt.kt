/*
 * Renders byte arrays as hex text, one nibble at a time, through a digit table.
 */
@file:JvmName("EvsExtentionsKt")
package UIKit.app.data

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

// Formats the bytes as upper-case hex pairs separated by '-'
fun ByteArray.toHex(): String {
    var result = ""
    forEach {
        val octet = it.toInt()
        // Masking handles sign extension: byte -1 is Int 0xFFFFFFFF, which masks to 0xF0 and
        // shifts to index 15.
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result += HEX_CHARS[firstIndex]
        result += HEX_CHARS[secondIndex]
        result += '-'
    }
    return result.trimEnd('-')
}
