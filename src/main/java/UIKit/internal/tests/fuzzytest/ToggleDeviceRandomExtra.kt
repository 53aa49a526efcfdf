/*
 * Bound zero-argument reference that asks its FuzzyControl receiver for an extra byte. That byte
 * is used as the last argument of enableDevice.
 */
package UIKit.internal.tests.fuzzytest

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания дополнительного байта в команде toggleDevice
 */
internal class ToggleDeviceRandomExtra(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomDeviceExtra", "getRandomDeviceExtra()B", 0
), Function0<Any?> {
    /**
     * A receiver that is not a FuzzyControl makes this cast fail.
     */
    override fun invoke(): Byte = ((this.receiver) as FuzzyControl).getRandomDeviceExtra()
}
