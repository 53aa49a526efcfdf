/*
 * Tracks running tests by name and forwards each system tick to all of them. A test is started by
 * name from the built-in set or from registered external tests; starting a name that is already
 * running is ignored. Stopping a test calls its stop and removes it, and stopping the service
 * stops every running test. Unregistering an external test stops any running instance first.
 */
package UIKit.internal.tests

import UIKit.app.global.os
import UIKit.internal.services.BaseService
import UIKit.internal.tests.fuzzytest.FuzzyTest

import java.util.HashMap

internal class TestsHandler : BaseService() {
    private val TAG = "TestsHandler"

    private val running = HashMap<String, SystemTest>()
    private val externalTest = HashMap<String, SystemTest>()
    override fun stop() {
        super.stop()

        running.forEach { (_, u) ->
            u.stop(null)
        }
        running.clear()
    }

    internal fun hasRunningTests(): Boolean {
        return running.size > 0
    }

    override fun onSystemTick(timestamp: Long) {
        if(hasRunningTests()) {
            running.forEach { (_, u) ->
                u.onSystemTick(timestamp)
            }
        }
    }

    fun isTestRunning(testName: String): Boolean {
        return running.containsKey(testName)
    }

    /**
     * A blank string becomes a null map. Otherwise the string goes under the key "params", where
     * AuthTest reads it.
     */
    fun execTestWithParams(start: Boolean, testName: String, params: String) {
        if(params.isBlank())
            execTest(start, testName, null)
        else
            execTest(start, testName, hashMapOf("params" to params))
    }

    fun execTest(start: Boolean, testName: String, params: HashMap<String, String>?) {
        if(start) {
            if(isTestRunning(testName))
                return

            // Built-in names are checked before external ones, so an external test registered as
            // "power" is never chosen.
            val test = when(testName) {
                "fuzzy" -> FuzzyTest()
                "auth" -> AuthTest()
                "power" -> PowerTest()
                else -> externalTest[testName]
            }

            if(test != null) {
                os.logger?.log(TAG, "Starting Test $testName")
                running[testName] = test
                test.start(params)
            } else
                os.logger?.error(TAG, "Test $testName was not found")
        } else {
            if(isTestRunning(testName)) {
                os.logger?.log(TAG, "Ending Test $testName")
                // Passes the caller's params to the test's stop. The service's own stop passes
                // null instead.
                running[testName]?.stop(params)
                running.remove(testName)
            }
        }
    }

    internal fun registerExternalTest(systemTest: SystemTest) {
        externalTest[systemTest.name] = systemTest
    }

    internal fun unregisterExternalTest(testName: String) {
        execTest(false, testName, null)
        externalTest.remove(testName)
    }
}
