package UIKit.internal.tests.fuzzytest

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания значения Boolean в команде toggleDevice
 */
internal class ToggleDeviceRandomBoolean(function: Any?): FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomBoolean", "getRandomBoolean()Z", 0
), Function0<Any?> {
    /**
     * The receiver must be a FuzzyControl; the random flag becomes the enable argument of
     * toggleDevice.
     */
    override fun invoke(): Boolean = ((this.receiver) as FuzzyControl).getRandomBoolean()
}
