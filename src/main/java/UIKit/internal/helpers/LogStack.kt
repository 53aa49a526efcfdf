/*
 * Captures the current call stack by throwing and at once catching an Exception that carries desc.
 * Each method sends the trace text to os.logger at its own level, skipping that when the logger is
 * null, and also prints the trace to standard error.
 */
package UIKit.internal.helpers

import UIKit.app.global.os

class LogStack(
    private val tag: String = "LogStack",
    private val desc: String = "LogStack"
) {

    fun debug() {
        try {
            // The throw only serves to build a stack trace that starts at the caller.
            throw Exception(desc)
        } catch (exec: Exception) {
            os.logger?.debug(tag, exec.stackTraceToString())
            exec.printStackTrace()
        }
    }

    fun log() {
        try {
            throw Exception(desc)
        } catch (exec: Exception) {
            os.logger?.log(tag, exec.stackTraceToString())
            exec.printStackTrace()
        }
    }

    fun error() {
        try {
            throw Exception(desc)
        } catch (exec: Exception) {
            os.logger?.error(tag, exec.stackTraceToString())
            exec.printStackTrace()
        }
    }

    fun warning() {
        try {
            throw Exception(desc)
        } catch (exec: Exception) {
            os.logger?.warning(tag, exec.stackTraceToString())
            exec.printStackTrace()
        }
    }
}
