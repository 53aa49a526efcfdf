/*
 * Wraps SystemCanvasBuffer.requestPowerInfo as a one-argument function over the canvas and returns
 * that call's Boolean. The single argument is the receiver.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для системной комманды Power
 */
internal object SystemCommandsPower :
    FunctionReferenceImpl(1, SystemCanvasBuffer::class.java, "requestPowerInfo", "requestPowerInfo()Z", 0),
    Function1<SystemCanvasBuffer, Any?> {
    /**
     * Nothing else is passed to requestPowerInfo.
     */
    override operator fun invoke(canvas: SystemCanvasBuffer): Boolean = canvas.requestPowerInfo()
}
