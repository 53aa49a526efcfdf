/*
 * Builds outgoing commands in one growable byte buffer and hands them out in whole-command chunks.
 * A command is started with Command(opcode), extended by the add overloads at cmdEndIdx, and
 * committed by push, which records its length in commandSizes and moves bytesWriteIdx to its end.
 * popToFill copies committed bytes from bytesReadIdx into a caller buffer, splitting only at
 * command boundaries. Indexes only move forward until clear resets them, and pushQueue appends
 * another queue's committed commands.
 */
package UIKit.internal

import UIKit.app.global.MTU_SIZE_TO_SEND

@OptIn(ExperimentalUnsignedTypes::class)
class CommandQue
{
    // Command's data and sizes

    internal var bytes = Bytes(4 * 1024)

    private var bytesWriteIdx = 0
    // Start of data not yet handed out by popToFill, never past bytesWriteIdx.
    private var bytesReadIdx = 0


    private var commandSizes = IntArray(128)

    private var commandsWriteIdx = 0
    private var commandsReadIdx = 0

    // Bounds of the command being built; bytes past bytesWriteIdx stay uncommitted until push.
    private var cmdStartIdx = 0
    private var cmdEndIdx = 0

    private val mtu get() = MTU_SIZE_TO_SEND

    // Returns the queue so add calls can chain. Because the add methods write without bounds
    // checks, the test keeps mtu bytes free past bytesWriteIdx, so one command must fit in mtu
    // bytes.
    fun Command(opcode: Byte): CommandQue
    {
        // in case, there is no room for the command, resize the command queue
        if ((bytesWriteIdx + mtu >= bytes.size) ||
                (commandsWriteIdx >= commandSizes.size))
            resize()

        // Resetting both bounds drops any started command that was never pushed.
        cmdStartIdx = bytesWriteIdx
        cmdEndIdx   = bytesWriteIdx
        bytes[cmdEndIdx++] = opcode
        return this
    }

    // Resize the command-queue mechanism size = size * 4
    private fun resize()
    {
        // resize the command-queue mechanism
        if (2 * bytesWriteIdx > bytes.size)
        {
            // Grows fourfold only when over half is used, e.g. 2100 of 4096 bytes becomes 16384;
            // only the committed prefix is copied, so indexes stay valid.
            var newData = Bytes(4 * bytes.size)
            bytes.copyInto(newData, 0, 0, bytesWriteIdx)
            bytes = newData
        }

        // resize the command-queue mechanism
        if (commandsWriteIdx + 10 > commandSizes.size)
        {
            val newData = IntArray(4 * commandSizes.size)
            commandSizes.copyInto(newData, 0, endIndex = commandsWriteIdx)
            commandSizes = newData
        }
    }

    // Appends the other queue's committed bytes and sizes after this queue's; the other queue is
    // only read.
    internal fun pushQueue(other: CommandQue)
    {

        // resize the command-queue mechanism
        if (bytesWriteIdx + other.bytesWriteIdx > bytes.size)
        {
            val newData = Bytes(bytesWriteIdx + 2 * other.bytesWriteIdx)
            bytes.copyInto(newData, 0, 0, bytesWriteIdx)
            bytes = newData
        }

        // resize the command-queue mechanism
        if (commandsWriteIdx + other.commandsWriteIdx + 10 > commandSizes.size)
        {
            val newData = IntArray(commandsWriteIdx + other.commandsWriteIdx + 2 * commandSizes.size)
            commandSizes.copyInto(newData, 0, 0, commandsWriteIdx)
            commandSizes = newData
        }

        other.bytes.copyInto(bytes, bytesWriteIdx, 0, other.bytesWriteIdx)
        bytesWriteIdx += other.bytesWriteIdx
        other.commandSizes.copyInto(commandSizes, commandsWriteIdx, 0, other.commandsWriteIdx)
        commandsWriteIdx += other.commandsWriteIdx

        cmdEndIdx += other.cmdEndIdx
    }


    /**
     * Data size without commands description
     */
    val dataSize: Int
        get() = bytesWriteIdx - bytesReadIdx

    val commandsSize: Int
        get() = commandsWriteIdx - commandsReadIdx

    // Capacity is kept; only positions restart from zero.
    fun clear()
    {
        commandsReadIdx = 0
        commandsWriteIdx = 0
        bytesWriteIdx = 0
        bytesReadIdx = 0
    }

    // Commits the command built since the last Command call, so it should run once per Command.
    fun push(): Boolean
    {
        val size = cmdEndIdx - cmdStartIdx
        commandSizes[commandsWriteIdx++] = size
        bytesWriteIdx += size
        return true
    }

    // Returns bytes copied, or 0 when nothing is pending or the next command alone exceeds
    // buffer.size - offset.
    fun popToFill(buffer: Bytes, offset: Int) : Int
    {
        // nothing left to send
        if (bytesWriteIdx <= bytesReadIdx) return 0

        // buffer remaining size
        val remaining = buffer.size - offset

        // check if all the data can be transmitted
        var fillData = 0
        var endIdx: Int
        var lastCmdIdx = -1

        // not all the data can be transmitted
        if (bytesWriteIdx - bytesReadIdx > remaining)
        {
            // Takes commands in order until one would overflow; with 20 bytes free and pending
            // sizes 8, 8, 8, two are copied and 16 returned.
            for (i in commandsReadIdx until commandsWriteIdx)
            {
                val thisSize = commandSizes[i]
                if (fillData + thisSize > remaining)
                {
                    break
                }
                lastCmdIdx = i
                fillData += thisSize
            }

            // not even a single command can be sent
            if (lastCmdIdx < 0) return 0
            endIdx = bytesReadIdx + fillData
        }
        else
        {
            // all the data can be transmitted
            endIdx = bytesWriteIdx
            lastCmdIdx = commandsWriteIdx-1
            fillData = bytesWriteIdx - bytesReadIdx
        }

        // actual copy the data
        bytes.copyInto(buffer, offset, bytesReadIdx, endIdx)
        // update indexes
        bytesReadIdx = endIdx
        // Reads resume at the next whole command.
        commandsReadIdx = lastCmdIdx + 1
        return fillData
    }

    //region Add data to queue

    fun add(data: UByte) = add(data.toByte())
    fun add(data: Byte)
    {
        bytes[cmdEndIdx++] = data
    }

    // Flag in bit 15 over the low 15 bits of x, written little-endian: true with x = 5 gives
    // 0x8005, sent as 0x05, 0x80.
    fun add1_15(isTrue: Boolean, x: Int)
    {
        var res = x and 0x7fff
        if (isTrue)
            res = res or 0x8000
        add(res.toUShort())
    }

    // True with x = 200 keeps 0x48 and yields 0xC8.
    fun add1_7(isTrue: Boolean, x: Int)
    {
        var res = x and 0x7f
        if (isTrue) res = res or 0x80
        add(res.toByte())
    }

    // b0 sets bit 7, b1 bit 6, x fills the low 6 bits.
    fun add11_6(b0: Boolean, b1: Boolean, x: Int)
    {
        var res = x and 0x3f
        if (b0) res = res or 0x80
        if (b1) res = res or 0x40
        add(res.toByte())
    }

    // x = 3, y = 10 gives 0x3A.
    fun add4_4(x: Int, y: Int)
    {
        val res = ((x shl 4) and 0xf0) or (y and 0xf)
        add(res.toByte())
    }

    // Rounds by adding 0.5 before truncation, then packs two 12-bit values into three bytes: ix =
    // 0x123, iy = 0x456 gives 0x41, 0x23, 0x56; higher bits are dropped.
    fun add12XY(fx: Float, fy: Float, scale: Float)
    {
        val ix = (fx * scale + 0.5f).toInt()
        val iy = (fy * scale + 0.5f).toInt()
        val ai0 = ((ix shr 8) and 0x0f) or (((iy shr 8) and 0xf) shl 4)
        val ai1 = ix and 0xff
        val ai2 = iy and 0xff

        bytes[cmdEndIdx++] = ai0.toByte()
        bytes[cmdEndIdx++] = ai1.toByte()
        bytes[cmdEndIdx++] = ai2.toByte()
    }

    // Only the low 16 bits are written, so sign extension has no effect.
    fun add(data: Short)
    {
        addToByteArray2(data.toInt())
    }

    fun add(data: UShort)
    {
        addToByteArray2(data.toInt() and 0xffff)
    }

    fun add(data: Int)
    {
        addToByteArray4(data)
    }

    fun add(data: UInt)
    {
        addToByteArray4(data.toInt())
    }

    fun add(data: Bytes, from: Int, to: Int)
    {
        val datasize = to - from

        data.copyInto(bytes, cmdEndIdx, from, to)
        cmdEndIdx += datasize
    }

    fun add(data: Bytes)
    {
        add(data, 0, data.size)
    }

    // Writes UTF-8 bytes with no length prefix or terminator.
    fun add(data: String)
    {
        add(data.encodeToByteArray())
    }
  //endregion

    private fun addToByteArray2(number: Int)
    {
        var n = number
        // Low byte first: 0x1234 is written 0x34, 0x12.
        bytes[cmdEndIdx++] = (n and 0xff).toByte()
        n = n shr 8
        bytes[cmdEndIdx++] = (n and 0xff).toByte()
        // little endian
    }

    private fun addToByteArray4(number: Int)
    {
        var n = number
        // 0x11223344 becomes 0x44, 0x33, 0x22, 0x11; masking each byte makes the arithmetic shift
        // harmless for negatives.
        bytes[cmdEndIdx++] = (n and 0xff).toByte()
        n = n shr 8
        bytes[cmdEndIdx++] = (n and 0xff).toByte()
        n = n shr 8
        bytes[cmdEndIdx++] = (n and 0xff).toByte()
        n = n shr 8
        bytes[cmdEndIdx++] = (n and 0xff).toByte()
        // little endian
    }
}
