/*
 * Base for named tests that the handler starts, stops and optionally ticks.
 */
package UIKit.internal.tests

import java.util.HashMap

internal abstract class SystemTest(val name: String) {
    abstract fun start(params: HashMap<String, String>?)
    abstract fun stop(params: HashMap<String, String>?)
    open fun onSystemTick(timestamp: Long) {}
}
