/*
 * Bound zero-argument reference to FuzzyControl.getRandomPenShape. Each call returns the PenShape
 * that the receiver yields, for the pen-shape argument of setPenStyle.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.app.data.PenShape
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания типа пера в команде setPenStyle
 */
internal class SetPenStyleRandomPenShape(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomPenShape", "getRandomPenShape()LUIKit/app/data/PenShape;", 0
), Function0<Any?> {
    /**
     * The receiver must be a FuzzyControl, or this cast fails.
     */
    override fun invoke(): PenShape = ((this.receiver) as FuzzyControl).getRandomPenShape()
}
