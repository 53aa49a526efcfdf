/*
 * Wraps SystemCanvasBuffer.setBrightness as a two-argument function. It takes the canvas, then a
 * Short value passed through as is, and returns the canvas method's Boolean.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания метода записи setBrightness
 */
internal object SetBrightnessLoader :
    FunctionReferenceImpl(2, SystemCanvasBuffer::class.java, "setBrightness", "setBrightness(S)Z", 0),
    Function2<SystemCanvasBuffer, Short, Any?> {
    /**
     * Any Short, negative ones included, reaches setBrightness unchanged.
     */
    override operator fun invoke(canvas: SystemCanvasBuffer, value: Short): Boolean = canvas.setBrightness(value)
}
