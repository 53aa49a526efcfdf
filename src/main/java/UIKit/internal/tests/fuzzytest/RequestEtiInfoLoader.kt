/*
 * Wraps SystemCanvasBuffer.requestEtiInfo as a one-argument function whose only argument is the
 * canvas to call it on. It returns that call's Boolean.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания команды requestEtiInfo
 */
internal object RequestEtiInfoLoader : FunctionReferenceImpl(
    1, SystemCanvasBuffer::class.java, "requestEtiInfo", "requestEtiInfo()Z", 0
), Function1<SystemCanvasBuffer, Any?> {
    /**
     * The arity of 1 is the canvas alone, because requestEtiInfo takes no parameters.
     */
    override operator fun invoke(canvas: SystemCanvasBuffer): Boolean = canvas.requestEtiInfo()
}
