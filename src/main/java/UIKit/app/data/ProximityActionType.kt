/*
 * Maps bytes 0 and 1 to offFace and onFace, else null.
 */
package UIKit.app.data

enum class ProximityActionType(val rawValue: Byte){
    offFace(0),
    onFace(1);

    companion object {
        @JvmStatic
        operator fun invoke(rawValue: Byte) = values().firstOrNull { it.rawValue == rawValue }
    }
}
