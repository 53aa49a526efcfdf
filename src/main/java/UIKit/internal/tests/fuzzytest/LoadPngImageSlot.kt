/*
 * Bound zero-argument reference to FuzzyControl.getRandomImageSlot. The constructor argument
 * becomes the receiver, and each call returns whatever ImageSlot that receiver hands back.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.helpers.ImageSlot
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания случайного ImageSlot в команде loadPngImage.
 */
internal class LoadPngImageSlot(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomImageSlot",
    "getRandomImageSlot()LUIKit/internal/helpers/ImageSlot;", 0
), Function0<Any?> {
    /**
     * Fails with a cast exception unless the receiver is a FuzzyControl.
     */
    override fun invoke(): ImageSlot = ((this.receiver) as FuzzyControl).getRandomImageSlot()
}
