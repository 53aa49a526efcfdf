/*
 * Bound zero-argument reference that asks its FuzzyControl receiver for a SlotType on each call.
 * That value supplies the SlotType argument of requestCacheInfo.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.internal.helpers.SlotType
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания типа SlotType для команды requestCacheInfo
 */
internal class RequestCacheInfoSlotType(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomSlotType",
    "getRandomSlotType()LUIKit/internal/helpers/SlotType;", 0
), Function0<Any?> {
    /**
     * The receiver given to the constructor must be a FuzzyControl, or this cast fails.
     */
    override fun invoke(): SlotType = ((this.receiver) as FuzzyControl).getRandomSlotType()
}
