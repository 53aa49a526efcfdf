/*
 * Creates a named canvas buffer whose SystemCanvasBuffer subclass follows the firmware version in
 * the app's system status, and sets its compression flag.
 */
package UIKit.internal.canvas

import UIKit.app.EvsApp
import UIKit.app.SDK
import UIKit.app.global.sdkInstance

const val OTA_SECTION_SIZE = 16384

/**
 * For example, fw_version 110 gives SystemCanvasBuffer104, and 118 or higher gives
 * SystemCanvasBuffer118.
 */
@ExperimentalUnsignedTypes
internal fun createSystemCanvasBuffer(name: String, compress: Boolean = false): SystemCanvasBuffer {
    // The buffer implementation depends on the firmware version reported by the device
    val buffer: SystemCanvasBuffer = when {
        (sdkInstance as EvsApp).systemStatusData == null -> SystemCanvasBuffer()
        (sdkInstance as EvsApp).systemStatusData!!.fw_version >= 118 -> SystemCanvasBuffer118()
        (sdkInstance as EvsApp).systemStatusData!!.fw_version > 103 -> SystemCanvasBuffer104()
        else -> SystemCanvasBuffer()
    }

    buffer.shouldCompress = compress && SDK.ZIP_SUPPORT
    buffer.name = name
    return buffer
}
