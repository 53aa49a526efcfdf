package UIKit.app

import UIKit.app.global.sdkInstance
import UIKit.app.interfaces.IEvsLogger
import UIKit.interfaces.IEvsSetup
import UIKit.internal.helpers.OpCode
import UIKit.services.AppErrorCode
import UIKit.services.IEvsAppEvents
import stubs.ContextStub
import stubs.GlassesMessages

/**
 * Runs the one SDK instance on the stand-ins in stubs/ as an app would, and plays the glasses.
 * Every test that builds one must call [close] so the next can set the SDK up again.
 */
class SdkHarness(val context: ContextStub = ContextStub(), options: HashSet<String>? = null) : AutoCloseable {
    /**
     * sdkInstance is a single global, and every harness drives that same instance.
     */
    val app = sdkInstance as EvsApp
    val events = ArrayList<String>()
    /** Every line the SDK logged, as "level/tag: message". */
    val log = ArrayList<String>()
    private val logger = object : IEvsLogger {
        override fun setDebugMode(isDebug: Boolean) {}
        override fun isDebug() = false
        override fun debug(tag: String, message: String) { log.add("D/$tag: $message") }
        override fun log(tag: String, message: String) { log.add("I/$tag: $message") }
        override fun error(tag: String, message: String) { log.add("E/$tag: $message") }
        override fun warning(tag: String, message: String) { log.add("W/$tag: $message") }
    }
    /**
     * This is the clock that deliveries are stamped with, and each deliver moves it forward.
     */
    var now = 1_000_000L

    init {
        // setup fails on an SDK that is already set up, which means an earlier test did not close.
        check((app as IEvsSetup).setup(context))
        app.setLogger(logger)
        app.registerAppEvents(object : IEvsAppEvents {
            override fun onReady() { events.add("ready") }
            override fun onError(errCode: AppErrorCode, description: String) { events.add("error:$errCode") }
            override fun onBeginAuth(serial: String, fwVersion: Int) { events.add("auth:$serial") }
            override fun onBeforeRendering(timestamp: Long) { events.add("tick") }
        })
        if (options == null) app.start() else app.startExt(options)
    }

    val channel get() = context.channel

    /**
     * All messages go in one buffer with one timestamp, so the test sees how the SDK splits them.
     */
    fun deliver(vararg messages: ByteArray, advanceMs: Long = 10) {
        now += advanceMs
        channel.deliver(now, messages.fold(ByteArray(0)) { all, m -> all + m })
    }

    fun keepAlive(advanceMs: Long = 50) = deliver(GlassesMessages.keepAlive(), advanceMs = advanceMs)

    /**
     * Connects and puts the SDK where a passed licence check leaves it: the glasses answer the
     * handshake with no_error, then report their status and both cache tables, so READY follows.
     */
    fun connectReady(fwVersion: Int = 118, battery: Int = 80, serial: String = SERIAL, onState: Int = 0): SdkHarness {
        app.comm().connect()
        deliver(GlassesMessages.commandResult(OpCode.handshake.rawValue))
        deliver(GlassesMessages.systemStatus(serial, fwVersion, battery, onState))
        // Table 1 has 32 slots and table 2 has 15, all with a CRC of 0.
        deliver(GlassesMessages.cacheAllStatus(1, List(32) { 0L }), GlassesMessages.cacheAllStatus(2, List(15) { 0L }))
        // On failure, the message shows the events and the last 40 log lines.
        check(app.isReady()) { "not READY: $events\n" + log.takeLast(40).joinToString("\n") }
        return this
    }

    /** Every byte the glasses received, in order, and then forgets them. */
    fun takeSent(): ByteArray {
        // Sends are kept with their priority, and the bytes are joined regardless of it.
        val all = channel.sent.fold(ByteArray(0)) { acc, (_, b) -> acc + b }
        channel.sent.clear()
        return all
    }

    override fun close() {
        // Stops the SDK so the next harness can set it up again.
        app.stop()
    }

    companion object {
        const val SERIAL = "123456300001"
    }
}
