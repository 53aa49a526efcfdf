/*
 * Default helpers that decode little-endian integers from byte arrays and format a count of
 * seconds as a short duration string.
 */
package UIKit.internal.helpers

interface IDataUtils {
    //------------------------------------------------------------------------------
    // byte-array (little endian) to integers
    //------------------------------------------------------------------------------
    fun byteArrayToUInt(data: ByteArray, offset: Int): UInt {
        var value: Long = 0
                // Masking with 0xFF stops each signed byte from sign-extending, and the byte at
                // offset is the least significant.
                value += (data[offset] .toInt() and 0xFF).toLong()
                value += ((data[offset + 1].toInt() and 0xFF) shl 8).toLong()
                value += ((data[offset + 2].toInt() and 0xFF) shl 16).toLong()
                value += ((data[offset + 3].toInt() and 0xFF) shl 24).toLong()

        return value.toUInt()
    }

    fun byteArrayToShort(data: ByteArray, offset: Int): Short {
        var value = 0
        value += data[offset] .toInt() and 0xFF
        value += (data[offset + 1].toInt() and 0xFF) shl 8

        // toShort keeps the low 16 bits, so a high byte of 0x80 or more gives a negative Short.
        return value.toShort()
    }

    fun secondsToString(seconds: Long): String {
        var myseconds: Long = seconds

        val hours: Int = (myseconds / (60 * 60)).toInt()
        myseconds -= (hours * (60 * 60))

        val minutes: Int = (myseconds / 60).toInt()
        myseconds -= (minutes * (60))

        val sb = StringBuilder()
        if (hours > 0) {
            sb.append(hours).append("h ")
        }
        // Minutes print when nonzero, or as 0 between hours and seconds: 3601 gives "1h 0m 1s",
        // while 3600 gives "1h".
        if ((minutes > 0 || (myseconds > 0 && hours > 0))) {
            sb.append(minutes).append("m ")
        }
        // With zero input nothing else prints, so the result is "0s".
        if ((myseconds > 0) || (minutes == 0 && hours == 0)) {
            sb.append(myseconds).append("s ")
        }

        return sb.toString().trim()
    }
}
