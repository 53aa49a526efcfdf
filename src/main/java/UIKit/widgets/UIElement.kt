package UIKit.widgets

private var counterUUID : Long = 0

internal fun UUID(): String {
    // The counter wraps to 1 before the increment, so ids start again at "2" after Long.MAX_VALUE.
    if (counterUUID == Long.MAX_VALUE) counterUUID = 1
    ++counterUUID
    return counterUUID.toString()
}
