/*
 * Image formats keyed by an integer code, with conversion to and from file extensions and an
 * extension-stripping helper.
 */
package UIKit.app.data

enum class ImageType(val rawValue: Int) {
    unknown(0x0),
    png(0x1),
    jpg(0x2);

    fun toResourceExt(): String {
        // Returns the constant's name, so png gives "png" and unknown gives "unknown".
        return this.name
    }

    companion object {
        private val staticValues = values()

        /**
         * An unmatched code throws instead of returning unknown.
         */
        @JvmStatic
        operator fun invoke(rawValue: Int) = staticValues.first { it.rawValue == rawValue }

        @JvmStatic
        fun fromResourceExt(ext: String): ImageType {
            val lext = ext.lowercase()
            return when {
                lext.endsWith("png") -> ImageType.png
                lext.endsWith("jpg") -> ImageType.jpg
                // Both jpg and jpeg suffixes map to jpg, so converting a ".jpeg" name back gives
                // "jpg".
                lext.endsWith("jpeg") -> ImageType.jpg
                else -> ImageType.unknown
            }
        }

        @JvmStatic
        fun removeFileExtension(fileName: String): String {
            var fn = fileName
            val ind = fn.lastIndexOf(".")
            if (ind >= 0) {
                fn = fn.substring(0, ind)
            }
            return fn
        }
    }
}
