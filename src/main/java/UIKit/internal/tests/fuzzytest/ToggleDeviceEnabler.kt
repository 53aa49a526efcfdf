/*
 * Wraps SystemCanvasBuffer.enableDevice as an unbound four-argument function. It takes the canvas,
 * a DeviceType, an enable flag and an extra byte, forwards them in that order, and returns
 * enableDevice's Boolean.
 */
package UIKit.internal.tests.fuzzytest

import UIKit.app.tech.DeviceType
import UIKit.internal.canvas.SystemCanvasBuffer
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Description: Класс для указания метода записи команды toggleDevice
 */
internal object ToggleDeviceEnabler :
    FunctionReferenceImpl(
        4, SystemCanvasBuffer::class.java, "enableDevice", "enableDevice(LUIKit/app/tech/DeviceType;ZB)Z", 0
    ),
    Function4<SystemCanvasBuffer,
            DeviceType,
            Boolean,
            Byte,
            Any?> {
    /**
     * The argument order must match the JVM signature: device, then flag, then byte.
     */
    override operator fun invoke(canvas: SystemCanvasBuffer,
                                 device: DeviceType,
                                 enable: Boolean,
                                 extra: Byte): Boolean =
        canvas.enableDevice(device, enable, extra)

}
