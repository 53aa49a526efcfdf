/*
 * Describes one firmware update for a glasses type and version, pairing two file names that share
 * one extension; isValid checks them by name and toString reports them.
 */
package UIKit.app.tech

import UIKit.app.data.GlassesType
import UIKit.internal.helpers.OtaType

@Suppress("unused")
class OtaMetaData(
    val glassesType: GlassesType,
    val version: Int,
    var description: String = "",
    var extensionType: String = "",
    var fileNameSt: String = "",
    var fileNameMaxim: String = ""
) {
    internal val otaType: OtaType
        get() {
            return OtaType.Color
        }

    /**
     * Example: St "app_mcu", Maxim "max_fw" and extension "bin" pass; an St name lacking both
     * "stm" and "mcu" fails.
     */
    internal val isValid: Boolean
        get() {
            return ((fileNameSt.isNotBlank()) &&
                    (fileNameMaxim.isNotBlank()) &&
                    (extensionType.isNotBlank()) &&
                    ((fileNameSt.contains("stm")) || (fileNameSt.contains("mcu"))) &&
                    (fileNameMaxim.contains("max")))
        }

    override fun toString(): String {
        return "$glassesType:v$version: st=$fileNameSt.$extensionType, max=$fileNameMaxim.$extensionType, valid=$isValid ($description)"
    }
}
