/*
 * Wraps SystemCanvasBuffer.setColor as a two-argument function that takes the canvas and an Int
 * colour value. It forwards the Int untouched and returns the Boolean result.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 *Description: Класс для указания метода записи команды setColor
 */
internal object SetColorLoader :
    FunctionReferenceImpl(2, SystemCanvasBuffer::class.java, "setColor", "setColor(I)Z", 0),
    Function2<SystemCanvasBuffer, Int, Any?> {
    /**
     * Every Int bit pattern is forwarded as is.
     */
    override fun invoke(canvas: SystemCanvasBuffer, rgba: Int): Boolean = canvas.setColor(rgba)
}
