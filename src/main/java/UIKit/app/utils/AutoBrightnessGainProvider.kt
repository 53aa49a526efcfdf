/*
 * Turns an ambient light reading into a display brightness by fitting a curve to the log of the
 * lux value, scaled by a user gain, and then smoothing the results with a low-pass filter. The
 * gain is stored as a 0–100 percent value in preferences. onReady loads it once without saving it
 * back, while the gain setter clamps, converts and saves it. filtered_dac carries over between
 * getBrightnessByLux calls, so each result also depends on the readings before it.
 */
package UIKit.app.utils

import UIKit.app.EvsApp
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.services.IEvsAutoBrightnessProvider
import kotlin.math.log
import kotlin.math.pow

class AutoBrightnessGainProvider: IEvsAutoBrightnessProvider {

    private val poly = floatArrayOf(0.00699555f, 0.30409575f, 6.2392344f)
    // set max screen brightness
    private val OLED_MAX_NIT = 5500f
    private var user_gain = 0.05f
    private var user_gain_percent = 50
    private val min_gain = -0.5f
    private val max_gain = 0.5f
    /**
     * -1 means no reading has been filtered yet, so the first result seeds the filter directly.
     */
    private var filtered_dac = -1f
    private val filter_alpha = 0.2f

    private var prefLoaded : Boolean = false

    override fun onReady() {
        super.onReady()
        if(!prefLoaded) {
            val gain = os.preferences.loadInt("AutoBrightnessGainProvider_user_gain_percent", user_gain_percent)
            setGainInternal(gain, false)
            prefLoaded = true
        }
    }

    override fun getBrightnessByLux(lux: Float): Float {
        var x = log(1f + lux, 2.7182817f)
        x *= (1f + user_gain)
        // The quadratic in x gives an exponent, which the next line raises e to and scales by 255
        // over the maximum nit value.
        val v = x * x * poly[0] + x * poly[1] + poly[2]
        val vv =  (2.7182817f.pow(v)) * (1f + user_gain/2f) * 255f / OLED_MAX_NIT
        // The value is clamped to 1..255 before the display service converts it.
        val finalGamma = (sdkInstance as EvsApp).displayService.brightnessGlassesToLinear(vv.coerceIn(1f, 255f))

        // Low pass filter
        if(filtered_dac < 0f)
            filtered_dac = finalGamma
        else
            filtered_dac = (1f - filter_alpha) * filtered_dac + filter_alpha * finalGamma

        return filtered_dac
    }

    override fun onDisconnected() {
        super.onDisconnected()
    }

    override var gain: Int
        get() = user_gain_percent
        set(gain) {
        setGainInternal(gain, true)
    }

    private fun setGainInternal (gain: Int, save:Boolean){
        user_gain_percent = gain.coerceIn(0, 100)
        // Maps the percent onto min_gain..max_gain linearly, so 0 gives -0.5, 50 gives 0 and 100
        // gives 0.5.
        user_gain =
            (min_gain + (max_gain - min_gain) * user_gain_percent / 100f).coerceIn(min_gain, max_gain)
        if(save)
            os.preferences.saveInt("AutoBrightnessGainProvider_user_gain_percent", user_gain_percent)
    }

}
