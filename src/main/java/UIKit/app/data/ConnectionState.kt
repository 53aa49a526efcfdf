/*
 * Connection lifecycle states, each tagged with an integer code.
 */
package UIKit.app.data

enum class ConnectionState(val rawValue: Int) {
    disconnected(0),
    connecting(1),
    connected(2);

    companion object {
        private val staticValues = values()

        /**
         * Returns null for any code outside 0 to 2, so callers must handle an unknown state.
         */
        @JvmStatic
        operator fun invoke(rawValue: Int): ConnectionState? = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
