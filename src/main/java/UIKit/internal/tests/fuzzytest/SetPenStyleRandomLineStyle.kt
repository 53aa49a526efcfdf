/*
 * Bound zero-argument reference to FuzzyControl.getRandomLineStyle. Each call returns the
 * LineStyle that the receiver yields, for the line-style argument of setPenStyle.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.app.data.LineStyle
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания типа Линии в команде setPenStyle
 */
internal class SetPenStyleRandomLineStyle(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomLineStyle", "getRandomLineStyle()LUIKit/app/data/LineStyle;", 0
), Function0<Any?> {
    /**
     * Casts the stored receiver, so the receiver must be a FuzzyControl.
     */
    override fun invoke(): LineStyle = ((this.receiver) as FuzzyControl).getRandomLineStyle()
}
