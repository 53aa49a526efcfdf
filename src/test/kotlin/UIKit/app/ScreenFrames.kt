package UIKit.app

import UIKit.app.global.lastSentFrameRenderId
import UIKit.interfaces.SendPriority
import stubs.GlassesMessages

/** One command as the glasses read it: its opcode and the bytes after it. */
class Cmd(val op: Int, val body: ByteArray) {
    /**
     * Reads are little-endian. u32 returns an Int, so values from 2^31 up come back negative.
     */
    fun u8(i: Int) = body[i].toInt() and 0xff
    fun u16(i: Int) = u8(i) or (u8(i + 1) shl 8)
    fun u32(i: Int) = u16(i) or (u16(i + 2) shl 16)
    /** The 12-bit x,y pair packed at [i], in device pixels. */
    fun xy(i: Int) = listOf(u8(i + 1) or ((u8(i) and 0x0f) shl 8), u8(i + 2) or ((u8(i) and 0xf0) shl 4))
    override fun toString() = "%02x:".format(op) + body.joinToString("") { "%02x".format(it) }
}

/** Splits the glasses' received bytes into commands, by each opcode's length. */
fun decodeCommands(bytes: ByteArray): List<Cmd> {
    val out = ArrayList<Cmd>()
    var i = 0
    while (i < bytes.size) {
        val op = bytes[i].toInt() and 0xff
        val b = { k: Int -> bytes[i + 1 + k].toInt() and 0xff }
        // Lengths count the bytes after the opcode. Text (0x08) holds its string length at
        // body[5], and 0x0D and 0x12 hold a count of 3-byte entries in the low 7 and 6 bits of
        // body[0]. An unknown opcode throws, because a wrong length would misalign every later
        // command.
        val len = when (op) {
            0x02 -> 7; 0x03 -> 6; 0x05 -> 4; 0x08 -> 6 + b(5); 0x09 -> 4; 0x0B -> 2; 0x0C -> 8
            0x0D -> 1 + 3 * (b(0) and 0x7f); 0x0E -> 8; 0x0F -> 6; 0x10 -> 9; 0x12 -> 1 + 3 * (b(0) and 0x3f)
            0x14 -> 4; 0x16 -> 2; 0x17 -> 1; 0x18 -> 6; 0x19 -> 10; 0x1A -> 18; 0x1B -> 3; 0x1F -> 3
            else -> error("unknown opcode %02x at $i in ${bytes.size} bytes".format(op))
        }
        out.add(Cmd(op, bytes.copyOfRange(i + 1, i + 1 + len)))
        i += 1 + len
    }
    return out
}

/** The commands the glasses received since the last call, at [priority] (screen frames go BestEffort) or all. */
fun SdkHarness.sentCommands(priority: SendPriority? = SendPriority.BestEffort): List<Cmd> {
    // A null priority keeps every send.
    val bytes = channel.sent.filter { priority == null || it.first == priority }.fold(ByteArray(0)) { a, (_, b) -> a + b }
    channel.sent.clear()
    return decodeCommands(bytes)
}

/**
 * A keep-alive that acks the last frame sent, as the glasses do, stamped on the SDK's clock (the
 * stand-in's real one) and [ms] after the previous tick at least.
 */
fun SdkHarness.tick(ms: Long = 50) {
    now = maxOf(now, System.currentTimeMillis())
    // Frame ids wrap at 256 and the keep-alive carries a single byte.
    deliver(GlassesMessages.keepAlive(lastSentFrameRenderId and 0xff), advanceMs = ms)
}

/** Display on in the glasses' system state (bit 10). */
const val DISPLAY_ON = 1 shl 10

/** Brings READY from behind the licence check with the display on, with ticks on the SDK's clock. */
fun SdkHarness.ready(fwVersion: Int = 118): SdkHarness {
    // The handshake and status are stamped near real time, not at the harness's starting value.
    now = System.currentTimeMillis()
    return connectReady(fwVersion = fwVersion, onState = DISPLAY_ON)
}
