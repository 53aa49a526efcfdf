/*
 * Wraps SystemCanvasBuffer.requestSensorsCalibrationData as a one-argument function. The caller
 * supplies the canvas and gets back the Boolean that the request returns.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для системной комманды SensorsCalibration
 */
internal object SystemCommandsSensorsCalibration :
    FunctionReferenceImpl(
        1, SystemCanvasBuffer::class.java, "requestSensorsCalibrationData", "requestSensorsCalibrationData()Z", 0
    ),
    Function1<SystemCanvasBuffer, Any?> {
    /**
     * The arity of 1 is the canvas alone, because the request takes no parameters.
     */
    override fun invoke(canvas: SystemCanvasBuffer): Boolean = canvas.requestSensorsCalibrationData()
}
