package UIKit.app.data

interface IEvsColors {
    // Up to six hex digits get an opaque alpha; longer strings carry their own alpha
    fun fromHexString(hexColor: String): Int {
        var c: String = hexColor.replace('#', ' ').trim()

        return if (c.length > 6)
            // With more than six digits the string is read as AARRGGBB, so "#80FF0000" keeps alpha
            // 0x80.
            c.toLong(16).toInt()
        else
            0xFF000000L.or(c.toInt(16).toLong()).toInt()
    }

    fun fromRgb(r: Int, g: Int, b: Int): Int {
        // Opaque, like the EvsColor entries.
        return fromRgba(r, g, b, 0xFF)
    }

    private fun fromRgba(r: Int, g: Int, b: Int, a: Int): Int {
        return (a and 0xFF shl 24 or
                (r and 0xFF shl 16) or
                (g and 0xFF shl 8) or
                (b and 0xFF shl 0))
    }
}
