package UIKit.internal.tests.fuzzytest

import kotlin.jvm.functions.Function0

/**
 * Description: Класс для случайного целого от 1 до 64 в команде setPenStyle
 */
internal object SetPenStyleRandomSize : Function0<Int> {
    /**
     * Example: nextInt 130 gives 130 % 64 = 2, so the size is 3.
     */
    override operator fun invoke() = 1 + (Math.abs(r.nextInt()) % 64)
}
