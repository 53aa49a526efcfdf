/*
 * Drives the SDK end to end in one process and plays the glasses' side. It sets up the SDK with
 * ContextStub, whose channel records every outgoing frame, then attaches a logger and event
 * listener, starts, and connects. A system status and then a keep-alive are fed into that channel,
 * and the frames the SDK sent after each step are printed.
 */
package example

import UIKit.app.global.sdkInstance
import UIKit.app.interfaces.IEvsLogger
import UIKit.interfaces.IEvsSetup
import UIKit.services.AppErrorCode
import UIKit.services.IEvsAppEvents
import stubs.ContextStub
import stubs.GlassesMessages

/** Prints every SDK log line to the console. */
class ConsoleLogger : IEvsLogger {
    /**
     * Off until setDebugMode(true), so debug() lines are dropped while log, error and warning
     * always print.
     */
    private var debug = false
    override fun setDebugMode(isDebug: Boolean) { debug = isDebug }
    override fun isDebug() = debug
    override fun debug(tag: String, message: String) { if (debug) println("D/$tag: $message") }
    override fun log(tag: String, message: String) = println("I/$tag: $message")
    override fun error(tag: String, message: String) = println("E/$tag: $message")
    override fun warning(tag: String, message: String) = println("W/$tag: $message")
}

/**
 * Runs the SDK against the stand-ins in stubs/ and plays the glasses' part.
 * Arguments: glasses serial, firmware version, battery percent.
 */
fun main(args: Array<String>) {
    val serial = args.getOrElse(0) { "123456300001" }
    // A non-numeric argument makes toInt throw NumberFormatException, which ends main before the
    // SDK is touched.
    val fwVersion = args.getOrElse(1) { "118" }.toInt()
    val battery = args.getOrElse(2) { "80" }.toInt()

    val context = ContextStub()
    // setup is reached through IEvsSetup, so the cast throws ClassCastException if the instance
    // does not implement it.
    val sdk = sdkInstance
    (sdk as IEvsSetup).setup(context)
    sdk.setLogger(ConsoleLogger())
    sdk.registerAppEvents(object : IEvsAppEvents {
        override fun onReady() = println("EVENT onReady")
        override fun onError(errCode: AppErrorCode, description: String) = println("EVENT onError $errCode: $description")
        override fun onBeginAuth(serial: String, fwVersion: Int) = println("EVENT onBeginAuth $serial fw=$fwVersion")
    })
    sdk.start()
    sdk.comm().setDeviceInfo("00:11:22:33:44:55", "Glasses")
    sdk.comm().connect()

    fun printSent() {
        // Prints each frame's first byte as an unsigned opcode and its size, then clears the list
        // so each call shows only frames sent since the previous one; an empty frame would make
        // first() throw.
        context.channel.sent.forEach { (priority, bytes) -> println("SENT $priority opcodes ${bytes.first().toUByte()} (${bytes.size} bytes)") }
        context.channel.sent.clear()
    }
    printSent()
    // Both deliveries share one time base, so the keep-alive arrives 100 ms after the status.
    val now = System.currentTimeMillis()
    context.channel.deliver(now, GlassesMessages.systemStatus(serial, fwVersion, battery))
    printSent()
    context.channel.deliver(now + 100, GlassesMessages.keepAlive())
    printSent()
    println("connected=${context.channel.isConnected}")
    sdk.stop()
}
