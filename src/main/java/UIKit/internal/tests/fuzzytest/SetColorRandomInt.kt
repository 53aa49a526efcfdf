package UIKit.internal.tests.fuzzytest

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания случайного цвета в команде setColor
 */
internal class SetColorRandomInt(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomInt", "getRandomInt()I", 0
), Function0<Any?> {
    /**
     * Any Int may come back, including negative values, and it is passed on as the color.
     */
    override fun invoke(): Int = ((this.receiver) as FuzzyControl).getRandomInt()
}
