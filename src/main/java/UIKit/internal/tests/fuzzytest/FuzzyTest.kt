/*
 * Builds a fuzzing configuration from string parameters, then shows a dedicated screen whose
 * single FuzzyControl receives that configuration. start reads each parameter into a
 * FuzzyTestData. Keys starting with jpg, png or font load image or font bytes from resources, and
 * the other known keys set numeric settings. It then calls stop to remove any earlier fuzz screen
 * before adding the new one and turning the display on. stop removes the screen held in
 * fuzzyScreen and clears the field, so calling it twice, or before start, does nothing.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.app.EvsApp
import UIKit.app.Screen
import UIKit.app.data.FontType
import UIKit.app.data.ImageType
import UIKit.app.global.os
import UIKit.app.global.sdkInstance
import UIKit.internal.tests.SystemTest

import kotlin.ExperimentalUnsignedTypes
import kotlin.random.Random

@ExperimentalUnsignedTypes
internal class FuzzyTest : SystemTest("fuzzy") {
    /**
     * Holds the inputs handed to FuzzyControl. The image and font lists start empty and only start
     * fills them, while the numeric fields keep these defaults unless a matching parameter
     * overrides them.
     */
    class FuzzyTestData {
        val jpegImages = ArrayList<ByteArray>()
        val pngImages = ArrayList<ByteArray>()
        val fonts = ArrayList<ByteArray>()
        var minCommandsPerFrame = 0
        var maxCommandsPerFrame = 0
        var bitErrorRate = 0.0f
        var systemCommandsRatio = 0.0f
        var screenWidth = 640
        var screenHeight = 400
        var paramsRangeScaleFactor = 1.0f //this allow to increase/decrease range of parameters for fuzzy controls. 1 means screen size
        var maxFrameByteSize = 16*1024
    }

    /**
     * Screen rendered at normal rate that holds nothing but one FuzzyControl built from the given
     * data.
     */
    private inner class FuzzyTestScreen(private val fuzzyData: FuzzyTestData) : Screen(name = "fuzzyScreen") {
        override fun onCreate() {
            super.onCreate()
            setScreenRenderRate(ScreenRenderRate.normal)
            add(FuzzyControl(fuzzyData))
        }
    }

    /**
     * Screen currently added by start, or null when none is shown, so stop removes a screen at
     * most once.
     */
    private var fuzzyScreen: FuzzyTestScreen? = null

    /**
     * Adds a random number of copies of one image. Random.nextInt(5) gives 0 to 4, so the first
     * loop may add nothing; it adds full-size copies, and the second adds 0 to 9 resized copies
     * with each side between 5 and 499 pixels. Images that fail to load are skipped, png goes to
     * pngImages and any other type to jpegImages.
     */
    private fun loadRandomSizeImage(name: String, type: ImageType, data: FuzzyTestData){
        for (i in 1..(Random.nextInt(5))){
            val image = os.resources.loadImage(name, type)
            if (image != null){
                if (type == ImageType.png)
                    data.pngImages.add(image.data)
                else
                    data.jpegImages.add(image.data)
            }
        }
        for (i in 1..Random.nextInt(10)){
            val image = os.resources.loadImageAndResize(name, type, Random.nextInt(5, 500), Random.nextInt(5, 500))
            if (image != null){
                if (type == ImageType.png)
                    data.pngImages.add(image.data)
                else
                    data.jpegImages.add(image.data)
            }
        }
    }

    override fun start(params: HashMap<String, String>?) {
        val data = FuzzyTestData()
        //parse data
        params?.let {
            for(entry in it){
                // Prefix matching lets several keys, such as jpg1 and jpg2, each add their own
                // images, while the remaining keys must match exactly and unknown keys are
                // ignored.
                if (entry.key.startsWith("jpg"))
                    loadRandomSizeImage(ImageType.removeFileExtension(entry.value), ImageType.jpg, data)
                else if (entry.key.startsWith("png"))
                    loadRandomSizeImage(ImageType.removeFileExtension(entry.value), ImageType.png, data)
                else if (entry.key.startsWith("font"))
                    // The extension lookup is force-unwrapped, so an unrecognised font extension
                    // throws here, while a font that fails to load simply adds nothing.
                    os.resources.loadFont(FontType.removeFileExtension(entry.value), FontType.fromResourceExt(entry.value)!!)?.let { bin -> data.fonts.add(bin.data) }
                else if (entry.key == "minCommandsPerFrame")
                    // A malformed number makes toInt or toFloat throw, which ends start before any
                    // screen is added.
                    data.minCommandsPerFrame = entry.value.toInt()
                else if (entry.key == "maxCommandsPerFrame")
                    data.maxCommandsPerFrame = entry.value.toInt()
                else if (entry.key == "bitErrorRate")
                    data.bitErrorRate = entry.value.toFloat()
                else if (entry.key == "systemCommandsRatio")
                    data.systemCommandsRatio = entry.value.toDouble().toFloat()
                else if (entry.key == "screenWidth")
                    data.screenWidth = entry.value.toInt()
                else if (entry.key == "screenHeight")
                    data.screenHeight = entry.value.toInt()
                else if (entry.key == "paramsRangeScaleFactor")
                    data.paramsRangeScaleFactor = entry.value.toFloat()
                else if (entry.key == "maxFrameByteSize")
                    data.maxFrameByteSize = entry.value.toInt()
            }
        }
        //start
        stop(null)
        val fuzzyTestScreen = FuzzyTestScreen(data)
        os.logger?.log("fuzzy", "start")
        (sdkInstance as EvsApp).screenService.addScreenInternal(fuzzyTestScreen, forceAdd = true)
        (sdkInstance as EvsApp).displayService.turnDisplayOn()
        // Stored only after the screen is added and the display turned on, so stop can find and
        // remove it later.
        fuzzyScreen = fuzzyTestScreen
    }

    override fun stop(params: HashMap<String, String>?){
        fuzzyScreen?.let{
            (sdkInstance as EvsApp).screenService.removeScreenInternal(it, true)
            fuzzyScreen = null
        }
    }
}
