/*
 * Wraps SystemCanvasBuffer.requestTinySystemInfo as a one-argument function that takes only the
 * canvas and returns the request's Boolean as is.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для системной комманды TinySystemInfo
 */
internal object SystemCommandsTinySystemInfo :
    FunctionReferenceImpl(1, SystemCanvasBuffer::class.java, "requestTinySystemInfo", "requestTinySystemInfo()Z", 0),
    Function1<SystemCanvasBuffer, Any?> {
    /**
     * The Any? result declared by Function1 is narrowed to Boolean.
     */
    override operator fun invoke(canvas: SystemCanvasBuffer): Boolean =
        canvas.requestTinySystemInfo()
}
