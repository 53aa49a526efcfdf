/*
 * Bound zero-argument reference to FuzzyControl.getRandomDevice. Each call returns the DeviceType
 * the receiver yields, for the device argument of enableDevice.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.app.tech.DeviceType
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания типа устройства в команде toggleDevice
 */
internal class ToggleDeviceRandomDevice(function: Any?) : FunctionReferenceImpl(
    0, function, FuzzyControl::class.java, "getRandomDevice", "getRandomDevice()LUIKit/app/tech/DeviceType;", 0
), Function0<Any?> {
    /**
     * Needs a FuzzyControl receiver, or the cast fails.
     */
    override fun invoke(): DeviceType = ((this.receiver) as FuzzyControl).getRandomDevice()
}
