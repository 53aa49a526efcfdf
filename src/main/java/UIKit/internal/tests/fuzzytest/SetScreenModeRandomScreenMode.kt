/*
 * Bound zero-argument reference that asks its FuzzyControl receiver for a ScreenMode on every
 * call. That value feeds the mode argument of setScreenMode.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.helpers.ScreenMode
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания типа ScreenMode в команде setScreenMode
 */
internal class SetScreenModeRandomScreenMode(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomScreenMode",
    "getRandomScreenMode()LUIKit/internal/helpers/ScreenMode;", 0
), Function0<Any?> {
    /**
     * The cast fails if the constructor received anything other than a FuzzyControl.
     */
    override fun invoke(): ScreenMode = ((this.receiver) as FuzzyControl).getRandomScreenMode()
}
