/*
 * Maps integer codes to pivot modes; invoke returns null for unknown codes.
 */
package UIKit.app.data

enum class Pivot(val rawValue: Int) {
    RelativeToSelf(0),
    RelativeToParent(1);

    companion object {
        @JvmStatic
        operator fun invoke(rawValue: Int) = values().firstOrNull { it.rawValue == rawValue }
    }
}
