package UIKit.internal.helpers

/**
 * Table-driven reflected CRC; CRC32 is the standard CRC-32 (polynomial 0x04C11DB7, reflected,
 * initial and final XOR 0xFFFFFFFF) that the glasses report for a cached slot.
 */
internal class CRC(private val parameters: Parameters) {
    enum class Parameters(val reflectedPolynomial: UInt, val init: UInt, val finalXor: UInt) {
        CRC32(0xEDB88320u, 0xFFFFFFFFu, 0xFFFFFFFFu)
    }

    private val table = UIntArray(256) { n ->
        var c = n.toUInt()
        repeat(8) { c = if (c and 1u != 0u) parameters.reflectedPolynomial xor (c shr 1) else c shr 1 }
        c
    }

    fun calculateCRC(data: ByteArray): UInt {
        var crc = parameters.init
        for (b in data) crc = table[((crc xor b.toUInt()) and 0xFFu).toInt()] xor (crc shr 8)
        return crc xor parameters.finalXor
    }
}
