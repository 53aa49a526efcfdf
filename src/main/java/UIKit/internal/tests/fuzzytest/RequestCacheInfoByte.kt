package UIKit.internal.tests.fuzzytest

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания значения Byte для команды requestCacheInfo
 */
internal class RequestCacheInfoByte(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomByte", "getRandomByte()B", 0
), Function0<Any?> {
    /**
     * Draws a new byte from the FuzzyControl receiver on every call; the value is not cached
     * between commands.
     */
    override fun invoke(): Byte = ((this.receiver) as FuzzyControl).getRandomByte()
}
