/*
 * Logging contract with a debug-mode switch and one method per severity, each taking a tag and a
 * message.
 */
package UIKit.app.interfaces

interface IEvsLogger  {
    fun setDebugMode(isDebug: Boolean)

    fun isDebug(): Boolean


    fun debug(tag: String, message: String)

    fun log(tag: String, message: String)


    fun error(tag: String, message: String)

    fun warning(tag: String, message: String)
}
