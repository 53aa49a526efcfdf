/*
 * Wraps SystemCanvasBuffer.setScreenMode as a two-argument function. It takes the canvas to act on
 * and the ScreenMode to pass it, and returns the Boolean that setScreenMode gives.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import UIKit.internal.helpers.ScreenMode
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания метода записи команды setScreenMode
 */
internal object SetScreenModeLoader :
    FunctionReferenceImpl(
        2, SystemCanvasBuffer::class.java, "setScreenMode", "setScreenMode(LUIKit/internal/helpers/ScreenMode;)Z", 0
    ),
    Function2<SystemCanvasBuffer, ScreenMode, Any?> {
    /**
     * There are two arguments because the canvas counts toward the arity.
     */
    override operator fun invoke(canvas: SystemCanvasBuffer, mode: ScreenMode): Boolean = canvas.setScreenMode(mode)
}
