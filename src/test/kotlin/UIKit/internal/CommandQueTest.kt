/*
 * Tests for CommandQue, where a command is begun with Command(id), filled with add and closed with
 * push, and popToFill copies queued commands into a buffer and returns how many bytes it wrote.
 * The tests check that popToFill never splits a command, that the writers are little endian and
 * pack 12-bit coordinates, and that the queue keeps every command as it grows.
 */
package UIKit.internal

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommandQueTest {
    /**
     * Command i starts with the byte i and gets size - 1 more bytes, so it spans exactly sizes[i]
     * bytes.
     */
    private fun queueOf(vararg sizes: Int) = CommandQue().apply {
        sizes.forEachIndexed { i, size ->
            Command(i.toByte())
            repeat(size - 1) { add(0x55.toByte()) }
            push()
        }
    }

    @Test
    fun `popToFill hands over whole commands only and returns 0 when the first does not fit`() {
        val queue = queueOf(5, 7, 4)
        val buffer = ByteArray(10)

        // Adding the 7-byte command would make 12 bytes, more than the buffer holds, so only the
        // 5-byte one is copied.
        assertEquals(5, queue.popToFill(buffer, 0))
        assertEquals(0.toByte(), buffer[0])
        // The 7-byte command at the head does not fit in 6 bytes, so nothing is copied and the
        // queue stays as it was.
        assertEquals(0, queue.popToFill(ByteArray(6), 0))
        // Eleven bytes hold exactly the remaining 7 + 4.
        assertEquals(11, queue.popToFill(ByteArray(11), 0))
        assertEquals(0, queue.dataSize)
    }

    @Test
    fun `writers are little endian and pack 12-bit coordinates`() {
        val queue = CommandQue().apply {
            Command(9); add(0x11223344); add(0x1234.toShort()); add12XY(0x123.toFloat(), 0x456.toFloat(), 1f); push()
        }
        val out = ByteArray(16)
        val n = queue.popToFill(out, 0)
        // Id 9, then the Int as 44 33 22 11 and the Short as 34 12, then 0x123 and 0x456 packed
        // into three bytes; n trims the comparison to the bytes written.
        assertArrayEquals(byteArrayOf(9, 0x44, 0x33, 0x22, 0x11, 0x34, 0x12, 0x41, 0x23, 0x56), out.copyOf(n))
    }

    @Test
    fun `queue grows past its initial buffer and keeps every command`() {
        val queue = CommandQue()
        // The commands are 100 bytes each (the id plus 99), so 600 of them make 60 000 bytes.
        repeat(600) { queue.Command(1); repeat(99) { queue.add(2.toByte()) }; queue.push() }
        assertEquals(60_000, queue.dataSize)
        assertEquals(600, queue.commandsSize)
    }
}
