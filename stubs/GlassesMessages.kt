// Part of the glasses stand-in: builds the messages the glasses send, in the layout EvsApp reads,
// for the example, a test or a try to deliver through GlassesChannelStub.
package stubs

import java.io.ByteArrayOutputStream

object GlassesMessages {
    private class Writer : ByteArrayOutputStream() {
        fun u8(v: Int) = apply { write(v) }
        fun le(v: Long, n: Int) = apply { repeat(n) { write((v shr (8 * it)).toInt() and 0xff) } }
        fun bytes(b: ByteArray) = apply { write(b) }
    }

    /** System status: 26 bytes up to firmware 103, 31 above it, 33 above 110. */
    fun systemStatus(
        serial: String, fwVersion: Int, batteryPercent: Int,
        onState: Int = 0, bit: Long = 0, apiVersion: Int = minOf(fwVersion, 118),
        timeSec: Long = System.currentTimeMillis() / 1000, glassesType: Int = 1,
        batteryMw: Int = 0, fccMwh: Int = 0,
    ): ByteArray {
        val w = Writer().u8(0x02).u8(batteryPercent).u8(fwVersion).u8(0).u8(glassesType)
            .bytes(serial.padEnd(12).take(12).encodeToByteArray()).le(bit, 4).le(batteryMw.toLong(), 2).le(onState.toLong(), 2).u8(apiVersion)
        if (fwVersion > 103) w.u8(1).le(timeSec, 4)
        if (fwVersion > 110) w.le(fccMwh.toLong(), 2)
        return w.toByteArray()
    }

    fun keepAlive(frameId: Int = 0) = byteArrayOf(0x00, frameId.toByte())

    /** The glasses' result for a command: opcode, error code and one byte of extra information. */
    fun commandResult(opCode: Byte, errorCode: Byte = 0, additionalInfo: Int = 0) =
        byteArrayOf(0x04, opCode, errorCode, additionalInfo.toByte())

    /** The state of one cache slot (slot type 1 image, 2 font): valid or not, and its CRC. */
    fun cacheStatus(slotType: Int, slot: Int, valid: Boolean, crc: Long) =
        Writer().u8(0x03).u8(slotType).u8(slot).u8(if (valid) 1 else 0).le(crc, 4).toByteArray()

    /** The CRC of every slot of one cache type (1 image, 2 font). */
    fun cacheAllStatus(slotType: Int, crcs: List<Long>): ByteArray {
        val w = Writer().u8(0x0B).u8(slotType).u8(crcs.size)
        crcs.forEach { w.le(it, 4) }
        return w.toByteArray()
    }

    fun inputEvent(type: Int, value: Int) = Writer().u8(0x01).u8(type).u8(value).toByteArray()

    /** Tiny system status: battery, firmware, glasses type, on/off state bits, API version (7 bytes). */
    fun tinySystemStatus(batteryPercent: Int, fwVersion: Int, onState: Int = 0, glassesType: Int = 1, apiVersion: Int = minOf(fwVersion, 118)) =
        Writer().u8(0x08).u8(batteryPercent).u8(fwVersion).u8(glassesType).le(onState.toLong(), 2).u8(apiVersion).toByteArray()

    /** One 12-byte sensor record: device type, 32-bit timestamp, signed 16-bit x, y, z. */
    fun sensorSample(deviceType: Int, ts: Long, x: Int = 0, y: Int = 0, z: Int = 0) =
        Writer().u8(0x05).u8(deviceType).le(ts, 4).le(x.toLong(), 2).le(y.toLong(), 2).le(z.toLong(), 2).toByteArray()

    /** An ambient-light record (device type 7): lux sent as an integer scaled by 1000. */
    fun ambientLux(lux: Float, ts: Long = 0) =
        Writer().u8(0x05).u8(7).le(ts, 4).le((lux * 1000).toLong(), 4).le(0, 2).toByteArray()

    /** One chunk of the inertial calibration file: blob type 0, file size, chunk offset and length, payload. */
    fun sensorCalibrationChunk(fileSize: Int, offset: Int, payload: ByteArray) =
        Writer().u8(0x09).u8(0).le(fileSize.toLong(), 2).le(offset.toLong(), 2).le(payload.size.toLong(), 2).bytes(payload).toByteArray()
}
