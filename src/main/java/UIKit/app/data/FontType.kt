/*
 * Font formats keyed by an integer code and converted to and from resource file extensions.
 * Companion helpers also parse glyph dimensions from file names. The extension lookups match on a
 * name's suffix and fall back to unknown when nothing matches.
 */
package UIKit.app.data

import UIKit.app.global.os

enum class FontType(val rawValue: Int) {
    unknown(0x0),
    sif_4bpp(0x11),
    sif_2bpp(0x12),
    sif_4bpp_zipped(0x21),
    sif_2bpp_zipped(0x22);

    /**
     * Gives the extension without the bit depth; unknown yields an empty string.
     */
    fun toResourceExt(): String { return when(this) {
            FontType.sif_2bpp, FontType.sif_4bpp -> "sif"
            FontType.sif_2bpp_zipped, FontType.sif_4bpp_zipped -> "sifz"
            else -> ""
        }
    }

    /**
     * Prefixes the bit depth, so sif_4bpp_zipped becomes "4.sifz".
     */
    fun toResourceExtBpp(): String { return when(this) {
        FontType.sif_2bpp           -> "2.sif"
        FontType.sif_4bpp           -> "4.sif"
        FontType.sif_2bpp_zipped    -> "2.sifz"
        FontType.sif_4bpp_zipped    -> "4.sifz"
        else -> ""
    }
    }

    companion object {
        private val staticValues = values()

        /**
         * Unlike the extension lookups, an unmatched code throws NoSuchElementException instead of
         * returning unknown.
         */
        @JvmStatic
        operator fun invoke(rawValue: Int) = staticValues.first { it.rawValue == rawValue }

        @JvmStatic
        fun fromResourceExt(bbp: Int, ext: String): FontType {
            // Joins depth and extension, so 2 and "SIFZ" become "2.sifz" and match the suffix
            // checks below.
            val extNoBpp:String = "$bbp.${ext.lowercase()}"

            return when {
                extNoBpp.endsWith("2.sif") -> FontType.sif_2bpp
                extNoBpp.endsWith("4.sif") -> FontType.sif_4bpp
                extNoBpp.endsWith("2.sifz") -> FontType.sif_2bpp_zipped
                extNoBpp.endsWith("4.sifz") -> FontType.sif_4bpp_zipped

                else -> FontType.unknown
            }
        }

        @JvmStatic
        fun fromResourceExt(ext: String): FontType {
            // Strips "bpp", so "font.4bpp.sif" reads "font.4.sif"; there is no lowercasing here,
            // so upper-case extensions give unknown.
            val extNoBpp = ext.replace("bpp", "")

            return when {
                extNoBpp.endsWith("2.sif") -> FontType.sif_2bpp
                extNoBpp.endsWith("4.sif") -> FontType.sif_4bpp
                extNoBpp.endsWith("2.sifz") -> FontType.sif_2bpp_zipped
                extNoBpp.endsWith("4.sifz") -> FontType.sif_4bpp_zipped
                else -> FontType.unknown
            }
        }

        @JvmStatic
        fun fontDimsFromName(nameWithExtension: String): Pair<Int, Int>? {
            var retVal:Pair<Int, Int>?  = null

            try {
                val parts = nameWithExtension.split(".")

                if ( parts.count() > 2 ) {
                    // Takes the third part from the end, so "arial.12x8.4.sif" yields Pair(12, 8);
                    // non-numeric parts throw, are logged, and give null.
                    val dims = parts[parts.count() - 3].split("x")

                    if ( dims.count() == 2 ) {
                        val h = dims[0].toInt()
                        val w = dims[1].toInt()
                        retVal = Pair(h, w)
                    }
                }
            } catch (e: Exception) {
                os.logger?.error("Exception", e.stackTraceToString())
                retVal = null
            }
            return retVal
        }

        @JvmStatic
        fun removeFileExtension(fileName: String): String {
            var fn = fileName
            // Cuts only at the last dot, so "a.4.sif" becomes "a.4"; names without a dot come back
            // unchanged.
            val ind = fn.lastIndexOf(".")
            if (ind >= 0) {
                fn = fn.substring(0, ind)
            }
            return fn
        }
    }
}
