/*
 * Drives display brightness from ambient light readings while auto mode is on. start() marks the
 * controller started and reapplies the enabled flag saved in preferences, and stop() turns auto
 * mode off without changing that saved flag. enable() saves the caller's choice and, when turning
 * on with a provider present, powers the ambient sensor if ambient control is set and subscribes
 * to sensor and glasses events. Each ambient reading is turned into a brightness by the provider,
 * applied to the display and reported to listeners, while a brightness change requested from the
 * glasses turns auto mode off.
 */
package UIKit.internal.services

import UIKit.app.EvsApp
import UIKit.app.data.PowerButtonAction
import UIKit.app.data.SafeListeners
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.services.IEvsAutoBrightnessController
import UIKit.services.IEvsAutoBrightnessEvents
import UIKit.services.IEvsAutoBrightnessProvider
import UIKit.services.IEvsGlassesEvents
import UIKit.services.IEvsSensorsEvents

import kotlin.math.roundToInt

/// AutoBrightnessController
/// ******
/// Internal use only
/// ******
class AutoBrightnessController : IEvsAutoBrightnessController {
    /**
     * Turns lux into brightness and holds the gain; while it is null, enabling fails and gain
     * reads as -1.
     */
    private var provider: IEvsAutoBrightnessProvider? = null
    private var isEnabled: Boolean = false
    /**
     * When false, enabling or disabling leaves the ambient sensor's power alone and only
     * subscribes or unsubscribes.
     */
    private var ambientSensorControl: Boolean = true;
    private var isStarted = false
    private val listeners = SafeListeners<IEvsAutoBrightnessEvents>()
    private val TAG = "AutoBrightnessController"

    // region Providers

    override fun setProvider(provider: IEvsAutoBrightnessProvider?) {
        this.provider = provider

        // Before start() the provider is only stored; start() applies the saved state later.
        if (!isStarted) {
            os.logger?.log(TAG, "setProvider: not started | $provider")
            return
        } else {
            os.logger?.log(TAG, "setProvider: | $provider")
        }

        // enable(false) also saves false, so the restoreEnableState call below then keeps auto
        // mode off.
        if (provider == null && isEnabled) {
            enable(false)
        }

        // With a new provider this re-enables auto mode if the saved flag is true.
        restoreEnableState()

        if ((sdkInstance as EvsApp).isReady()) {
            onReady() // to update the provider
        }
    }

    private fun restoreEnableState() {
        // The preference key is TAG, and the flag reads as false when nothing was saved.
        val shouldEnable = os.preferences.loadBool(this.TAG, false)
        os.logger?.log(TAG, "restoreEnableState: $shouldEnable")
        enableInternal(shouldEnable, false)
    }

    override fun getProvider(): IEvsAutoBrightnessProvider? = provider

    override fun hasProvider(): Boolean = provider != null

    // endregion

    internal fun start() {
        os.logger?.log(TAG, "start")
        isStarted = true

        restoreEnableState()
    }

    internal fun stop() {
        os.logger?.log(TAG, "stop")
        enableInternal(false, false)
        isStarted = false
    }

    override fun enable(isEnabled: Boolean): Boolean {
        return this.enableInternal(isEnabled, true)
    }

    /**
     * The choice is saved before the provider check, so enable(true) with no provider returns
     * false yet stores true, and a later setProvider restores it.
     */
    private fun enableInternal(isEnabled: Boolean, saveState: Boolean): Boolean {
        if (!isStarted) {
            os.logger?.log(TAG, "enable: not started")
            return false
        }

        if (saveState) {
            os.logger?.debug(TAG, "saving enable state: $isEnabled")
            os.preferences.saveBool(TAG, isEnabled)
        }

        if (isEnabled && provider == null) {
            os.logger?.warning(TAG, "enable: no provider")
            return false
        }

        // Repeated calls return true without registering again or notifying listeners.
        if (isEnabled == this.isEnabled) {
            os.logger?.log(TAG, "enable: $isEnabled (skipping - no change)")
            return true
        }

        os.logger?.log(TAG, "enable: ${this.isEnabled}->$isEnabled")

        if (isEnabled) {
            if (ambientSensorControl)
                (sdkInstance as EvsApp).sensors().enableAmbient(true)

            (sdkInstance as EvsApp).sensors().registerSensorsEvents(sensorsListener)
            (sdkInstance as EvsApp).glasses().registerGlassesEvents(briListener)
        } else {
            if (ambientSensorControl)
                (sdkInstance as EvsApp).sensors().enableAmbient(false)
            (sdkInstance as EvsApp).sensors().unregisterSensorsEvents(sensorsListener)
            (sdkInstance as EvsApp).glasses().unregisterGlassesEvents(briListener)
        }

        // Listeners hear of a change only after the subscriptions have been updated.
        this.isEnabled = isEnabled
        os.logger?.log(TAG, "enable $isEnabled - notifying")
        listeners.forEach {
            // A throwing listener is logged so the remaining listeners are still notified.
            try {
                it.onAutoBriEnableChanged(isEnabled)
            } catch (e: Exception) {
                os.logger?.error("Exception", e.stackTraceToString())
            }
        }
        os.logger?.log(TAG, "enable $isEnabled - Done")
        return true
    }

    /**
     * Read only at the next enable or disable, so changing it while enabled decides whether
     * disabling turns the sensor off.
     */
    override fun setIsAmbientSensorControl(control: Boolean) {
        os.logger?.log(TAG, "setAmbientSensorControl: $control")
        this.ambientSensorControl = control;
    }

    override fun getIsAmbientSensorControl(): Boolean {
        return this.ambientSensorControl;
    }

    override fun isEnabled(): Boolean = isEnabled

    override fun registerForAutoBriEvents(listener: IEvsAutoBrightnessEvents) {
        listeners.add(listener)
    }

    override fun unregisterForAutoBriEvents(listener: IEvsAutoBrightnessEvents) {
        listeners.remove(listener)
    }

    internal fun onReady() {
        os.logger?.log(TAG, "onReady")
        provider?.onReady()
    }

    internal fun onDisconnected() {
        os.logger?.log(TAG, "onDisconnected")
        provider?.onDisconnected()
    }

    override fun setGain(gain: Int) {
        // Listeners get the gain read back from the provider rather than the argument, then the
        // last lux is reapplied so the new gain shows at once.
        provider?.let { p ->
            p.gain = gain
            val g = p.gain
            listeners.forEach {
                try {
                    it.onAutoBriGainChanged(g)
                } catch (e: Exception) {
                    os.logger?.error("Exception", e.stackTraceToString())
                }
            }
            updateBrightness(lastLux)
        }
    }

    override val gain: Int get() {
        // -1 stands for no provider.
        return provider?.gain ?: -1
    }

    override fun addGain(deltaGain: Int) {
        val g = gain
        // A provider whose gain is -1 is treated the same as no provider.
        if (g == -1) { return; }
        setGain(g + deltaGain)
    }

    // region Data
    private var lastLux: Float = 0f
    // endregion

    // region Glasses
    private val briListener = object : IEvsGlassesEvents {
        override fun onPowerButton(action: PowerButtonAction) {
        }

        override fun onChargerStateChanged(isChargerConnected: Boolean) {
        }

        override fun onBatteryChanged(percentage: Int) {
        }

        override fun onDisplayState(isDisplayOn: Boolean) {
        }

        // This goes through the public enable, so the disabled state is also saved.
        override fun onBrightnessChangeRequested(value: Short) {
            if (isEnabled) {
                os.logger?.warning(TAG, "auto disabling")
                this@AutoBrightnessController.enable(false)
            }
        }
    }
    // endregion

    // region Sensors
    private val sensorsListener = object : IEvsSensorsEvents {
        override fun onAmbient(lux: Float) {
            super.onAmbient(lux)
            // The brightness is applied before lastLux is updated, and setGain later reuses
            // lastLux.
            updateBrightness(lux)
            lastLux = lux
        }
    }
    // endregion

    private fun updateBrightness(lux: Float) {
        // Auto mode can only be enabled while a provider is set, and removing the provider
        // disables it.
        if (isEnabled()) {
            val b = provider!!.getBrightnessByLux(lux)
            (sdkInstance as EvsApp).displayService.setBrightnessInternal(b, true)

            // For example, a provider brightness of 127.6 is sent to listeners as 128.
            val bToSend = b.roundToInt().toShort()
            listeners.forEach {
                try {
                    it.onAutoBriValue(lux, bToSend)
                } catch (e: Exception) {
                    os.logger?.error("Exception", e.stackTraceToString())
                }
            }
        }
    }
}
