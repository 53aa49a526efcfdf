/*
 * Maps one-byte command codes to named operations, running without gaps from none at 0x00 to
 * enableDevice at 0x1F. OpCode(byte) goes through the companion invoke to the case whose rawValue
 * matches, and returns null for any byte with no case.
 */
package UIKit.internal.helpers

enum class OpCode(val rawValue: Byte) {
    none                    (rawValue = 0x00),
    setBrightness           (rawValue = 0x01),
    copyToScreen            (rawValue = 0x02),
    clearRect               (rawValue = 0x03),
    loadImage               (rawValue = 0x04),
    drawImage               (rawValue = 0x05),
    loadFont                (rawValue = 0x06),
    reserved0               (rawValue = 0x07),
    drawText                (rawValue = 0x08),
    setColor                (rawValue = 0x09),
    zlibStream              (rawValue = 0x0A),
    setPenStyle             (rawValue = 0x0B),
    drawRect                (rawValue = 0x0C),
    drawPath                (rawValue = 0x0D),
    drawEllipse             (rawValue = 0x0E),
    drawLine                (rawValue = 0x0F),
    drawArc                 (rawValue = 0x10),
    videoPlay               (rawValue = 0x11),
    drawPolygon             (rawValue = 0x12),
    videoUpload             (rawValue = 0x13),
    setTickRate             (rawValue = 0x14),

    shutdown                (rawValue = 0x15),
    cacheInfo               (rawValue = 0x16),
    systemInfo              (rawValue = 0x17),

    clipRect                (rawValue = 0x18),
    drawSprite              (rawValue = 0x19),

    RTT                     (rawValue = 0x1A),
    setSessionParams        (rawValue = 0x1B),
    otaUpload               (rawValue = 0x1C),
    otaStart                (rawValue = 0x1D),

    handshake               (rawValue = 0x1E),
    enableDevice            (rawValue = 0x1F);

    companion object {
        /**
         * values() returns a fresh array on every call, so it is cached once here instead of once
         * per lookup.
         */
        private val staticValues = values()

        @JvmStatic
        operator fun invoke(rawValue: Byte): OpCode? = staticValues.firstOrNull { it.rawValue == rawValue }
    }
}
