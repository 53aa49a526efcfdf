/*
 * Wraps SystemCanvasBuffer.requestSystemInfo as a one-argument function that takes the target
 * canvas and returns the Boolean the call yields.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания команды системной информации requestSystemInfo
 */
internal object RequestSystemInfoLoader :
    FunctionReferenceImpl(
        1, SystemCanvasBuffer::class.java, "requestSystemInfo", "requestSystemInfo()Z", 0),
    Function1<SystemCanvasBuffer, Any?> {
    /**
     * The Any? result declared by Function1 is narrowed to Boolean. Callers that go through the
     * generic interface receive it boxed.
     */
    override operator fun invoke(canvas: SystemCanvasBuffer): Boolean = canvas.requestSystemInfo()

}
