/*
 * Runs the "power" system test. Start logs a header of column names and sets up the system logger
 * with the same columns. Each system tick then asks the canvas for power info, at most once every
 * two seconds.
 */
package UIKit.internal.tests

import UIKit.app.EvsApp
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.interfaces.SendPriority

import java.util.HashMap

internal class PowerTest : SystemTest("power") {
    /**
     * Holds the timestamp of the last request; 0 means none has been sent, so the first tick
     * always requests.
     */
    private var lastSent: Long = 0

    override fun start(params: HashMap<String, String>?) {
        val logCols = arrayOf("systemOnState", "soc", "brightness", "voltage", "avg_curr", "fcc", "temp", "power_mW", "charger", "isCharging")

        os.logger?.log("power", "Starting")
        os.logger?.warning("power", logCols.joinToString(","))

        os.systemLogger?.init("power", logCols)
    }

    override fun stop(params: HashMap<String, String>?) {
        os.logger?.log("power", "Stopping")
    }

    override fun onSystemTick(timestamp: Long) {
        super.onSystemTick(timestamp)

        // Request power info at most every 2 seconds
        if(lastSent == 0L || timestamp - lastSent >= 2000L) {
            os.logger?.log("power", "Requesting power info")
            (sdkInstance as EvsApp).addToCanvasSendIfNeeded(SendPriority.High) {
                it.requestPowerInfo()
            }
            lastSent = timestamp
        }
    }
}
