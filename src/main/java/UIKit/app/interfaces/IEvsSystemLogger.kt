/*
 * Contract that creates, looks up by type and terminates IEvsLogger instances, with its own
 * debug-mode switch.
 */
package UIKit.app.interfaces

interface IEvsSystemLogger {
    fun init(type: String, headers: Array<String>): IEvsLogger?
    fun logger(type: String): IEvsLogger?
    fun terminate()

    fun setDebugMode(isDebug: Boolean)

    fun isDebug(): Boolean
}
