/*
 * Tests how images and fonts reach the glasses' slots. The helpers rebuild an upload from the raw
 * bytes sent. findLoad finds the chunk at offset 0 for a given total and joins the chunks that
 * follow, each with a 9-byte header of opcode, slot, offset, total, length and type. The local
 * tick acks the last frame on a clock at least as late as the real one. The tests cover slot
 * choice, CRC-tagged data, chunk sizes, size and queue limits, retries after failure or timeout,
 * dropped links, stock fonts and the binary cache's eviction.
 */
package UIKit.app.resources

import UIKit.app.Screen
import UIKit.app.SdkHarness
import UIKit.app.data.FontType
import UIKit.app.data.ImageType
import UIKit.app.global.MTU_SIZE_TO_SEND
import UIKit.app.global.lastSentFrameRenderId
import UIKit.internal.canvas.SystemCanvasBuffer118
import UIKit.internal.helpers.FontSlot
import UIKit.internal.helpers.FontsCache
import UIKit.internal.helpers.ImageSlot
import UIKit.internal.helpers.ImagesCache
import UIKit.internal.helpers.OpCode
import UIKit.internal.helpers.ResourceBinaryCache
import UIKit.widgets.Text
import UIKit.widgets.Image
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stubs.GlassesMessages
import java.io.File
import java.util.zip.CRC32
import kotlin.random.Random

/** One load-image or load-font upload as the glasses received it: its chunks joined. */
internal class Load(val slot: Int, val type: Int, val data: ByteArray, val chunks: List<Int>)

/** Finds the upload of [total] bytes with [opCode] in [sent] and walks its chunks, checking each header. */
internal fun findLoad(sent: ByteArray, opCode: Int, total: Int): Load? {
    /**
     * Little-endian 16-bit read at i.
     */
    fun u16(i: Int) = (sent[i].toInt() and 0xff) or ((sent[i + 1].toInt() and 0xff) shl 8)
    /**
     * The first chunk is found by opcode, a zero offset and the expected total; if no such header
     * exists, the result is null.
     */
    var i = (0 until sent.size - 9).firstOrNull { sent[it].toInt() == opCode && u16(it + 2) == 0 && u16(it + 4) == total } ?: return null
    val slot = sent[i + 1].toInt()
    val type = sent[i + 8].toInt()
    var data = ByteArray(0)
    val chunks = ArrayList<Int>()
    /**
     * Each following chunk must repeat the opcode, slot, total and type, and its offset must equal
     * the bytes joined so far. A gap or a reordered chunk fails an assertion.
     */
    while (data.size < total) {
        assertEquals(opCode, sent[i].toInt()); assertEquals(slot, sent[i + 1].toInt())
        assertEquals(data.size, u16(i + 2)); assertEquals(total, u16(i + 4)); assertEquals(type, sent[i + 8].toInt())
        val len = u16(i + 6)
        data += sent.copyOfRange(i + 9, i + 9 + len)
        // A chunk's size counts its 9-byte header as well as its data.
        chunks += 9 + len
        i += 9 + len
    }
    return Load(slot, type, data, chunks)
}

internal fun crc32(data: ByteArray) = CRC32().apply { update(data) }.value.toInt()
/**
 * Widens the signed CRC to its unsigned value, the form the cache-status messages take.
 */
internal fun u32(v: Int) = v.toLong() and 0xffffffffL
/**
 * Four bytes, least significant first, as the CRC is appended to upload data.
 */
internal fun le32(v: Int) = ByteArray(4) { (v shr (8 * it)).toByte() }
/**
 * Searches for part as a contiguous run. If part is longer than the array, the range is empty and
 * the result is false.
 */
internal fun ByteArray.has(vararg part: Byte) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

/**
 * A keep-alive acknowledging the last frame, stamped no earlier than the real clock (which the frame
 * deadline and the upload timeout read) and a frame interval after the previous one.
 */
internal fun SdkHarness.tick(aheadMs: Long = 0) {
    // At least 20 ms after the previous stamp, so consecutive ticks are never too close together.
    now = maxOf(System.currentTimeMillis() + aheadMs, now + 20)
    // A negative last id means no frame has been sent yet, so frame 0 is acked.
    deliver(GlassesMessages.keepAlive(maxOf(lastSentFrameRenderId, 0)), advanceMs = 0)
}

@OptIn(ExperimentalStdlibApi::class)
class ResourceUploadTest {
    private var sdk: SdkHarness? = null
    private val png = File("stubs/res/arrow.png").readBytes()

    @AfterEach
    fun tearDown() { sdk?.close() }

    /** A screen that records the upload results and batch ends reported to it. */
    private class Recording : Screen() {
        val results = ArrayList<UIResource>()
        var ends = 0
        override fun onResourceUploadResult(resource: UIResource) { results += resource }
        override fun onResourcesUploadEnd() { ends++ }
    }

    /**
     * Bit 10 in the status turns the display on.
     */
    private fun ready(fwVersion: Int = 118) = SdkHarness().also { sdk = it }.connectReady(fwVersion, onState = 1 shl 10)

    @Test
    fun `an image on a screen is sent with its CRC and, once the glasses report that CRC, drawn without a resend`() {
        val h = ready()
        h.takeSent()
        h.app.authenticated(true, false) // the step after a passed licence check asks for both cache tables
        // Each cache table is requested with 0x16, then the table number, then 0xff.
        assertTrue(h.takeSent().let { it.has(0x16, 1, -1) && it.has(0x16, 2, -1) })
        h.app.screens().addScreen(Screen().apply { add(Image(ImgSrc("arrow.png", ImgSrc.Slot.s1))) })
        h.tick()
        // The upload is the PNG followed by its little-endian CRC, so the total is four bytes
        // larger than the file.
        val load = findLoad(h.takeSent(), 0x04, png.size + 4)!!
        assertArrayEquals(png + le32(crc32(png)), load.data)

        h.deliver(GlassesMessages.cacheStatus(1, load.slot, true, u32(crc32(png))))
        h.tick()
        val frame = h.takeSent()
        assertNull(findLoad(frame, 0x04, png.size + 4))
        // Once the glasses report the slot holds that CRC, the image is drawn with 0x05 on that
        // slot and no upload goes.
        assertTrue(frame.has(0x05, load.slot.toByte()))
    }

    @Test
    fun `slots go to the existing mapping, forced slot 0, a slot with the same CRC, then a free, an unused and the least recently used slot`() {
        val h = ready()
        // Slot 7 already holds the arrow's CRC, so the request maps to 7, reports its result at
        // once and uploads nothing.
        h.deliver(GlassesMessages.cacheAllStatus(1, List(32) { if (it == 7) u32(crc32(png)) else 0L }))
        val screen = Recording().also { h.app.screens().addScreen(it) }
        val arrow = ImgSrc("arrow.png", ImgSrc.Slot.s1)
        assertTrue(screen.requestResourcesUpload(listOf(arrow)))
        assertEquals(listOf<UIResource>(arrow), screen.results)
        assertEquals(7, arrow.getGlassesSlot())
        h.tick()
        assertNull(findLoad(h.takeSent(), 0x04, png.size + 4))
        assertEquals(1, screen.ends)

        // a sprite always takes slot 0, even though slot 7 holds the same data, and draws as a sprite
        screen.add(Image(SpriteImgSrc("arrow.png", 8, 0, 8, 6)))
        h.tick()
        // The sprite loads into slot 0 even though slot 7 holds the same data.
        assertEquals(0, findLoad(h.takeSent(), 0x04, png.size + 4)!!.slot)
        // The success result for slot 0 lets the next frame draw the sprite with 0x19.
        h.deliver(GlassesMessages.commandResult(OpCode.loadImage.rawValue, 0, 0))
        h.tick()
        assertTrue(h.takeSent().has(0x19, 0))

        // Each image gets distinct bytes from its slot number; tag changes the data while keeping
        // the requested slot.
        fun img(slot: Int, tag: Int = 0) = ImgSrc(byteArrayOf(slot.toByte(), tag.toByte(), 9), ImageType.png, ImgSrc.Slot.invoke(slot), 1, 1)
        val images = ImagesCache()
        images.allocateGlassesSlots((0..31).map { img(it) }.toSet())
        assertEquals(0, images.getAllocatedGlassesSlot(0))
        // Thirty-two images fill all 32 slots, and the one asking for slot 0 gets it.
        assertEquals((0..31).toList(), (0..31).map { images.getAllocatedGlassesSlot(it) }.sorted())
        val s5 = images.getAllocatedGlassesSlot(5)
        images.allocateGlassesSlots(setOf(img(5, tag = 1)))
        // New data for a requested slot that is already mapped keeps its existing mapping.
        assertEquals(s5, images.getAllocatedGlassesSlot(5))

        val fonts = FontsCache()
        fonts.allocateGlassesSlots((0..11).map { Font(byteArrayOf(it.toByte(), 7), FontType.sif_4bpp, Font.Slot(it), 8, 16) }.toSet())
        // Twelve custom fonts take slots 3 to 14.
        assertEquals((3..14).toList(), (3..14).map { fonts.getAllocatedGlassesSlot(it) }.sorted())

        val full = ImagesCache()
        (0..31).forEach { full[it].isSlotValid = true; full[it].crc = 100 + it }
        // Every slot looks occupied. Slot 9 is marked first, and the sleep makes it the oldest.
        full[9].markAllocated()
        Thread.sleep(5)
        (1..31).filter { it != 9 && it != 20 }.forEach { full[it].markAllocated() }
        full.allocateGlassesSlots(setOf(img(1)))
        // Slot 20 was never marked, so it is preferred over evicting a used slot.
        assertEquals(20, full.getAllocatedGlassesSlot(1))
        full.allocateGlassesSlots(setOf(img(2)))
        // With slot 20 taken, the least recently marked slot, 9, is evicted.
        assertEquals(9, full.getAllocatedGlassesSlot(2))
        // evicting a mapped slot unmaps its old resource
        Thread.sleep(5)
        (1..31).filter { it != 9 }.forEach { full[it].markAllocated() }
        full.allocateGlassesSlots(setOf(img(3)))
        // img(3) takes slot 9 again, and img(2), which held it, reads 255 as unmapped.
        assertEquals(listOf(255, 9), listOf(2, 3).map { full.getAllocatedGlassesSlot(it) })
    }

    @Test
    fun `uploads go in MTU-sized chunks without CRC up to firmware 112, are refused above the size limits and a full queue, and wait for the firmware`() {
        val h = ready(fwVersion = 112)
        val screen = Recording().also { h.app.screens().addScreen(it) }
        val bytes = Random(1).nextBytes(16 * 1024)
        val big = ImgSrc(bytes, ImageType.png, ImgSrc.Slot.s2, 8, 8)
        val tooBig = ImgSrc(Random(2).nextBytes(16 * 1024 + 1), ImageType.png, ImgSrc.Slot.s3, 8, 8)
        val font = Font(Random(3).nextBytes(32 * 1024 + 1), FontType.sif_4bpp, Font.Slot.s0, 8, 16)
        assertTrue(screen.requestResourcesUpload(listOf(big, tooBig, font)))
        h.takeSent()
        repeat(3) { h.tick() }
        val sent = h.takeSent()

        // The font just over 32 KiB and the image just over 16 KiB are refused and reported in
        // that order; the image of exactly 16 KiB is accepted.
        assertEquals(listOf<UIResource>(font, tooBig), screen.results)
        assertTrue(font.failedToUpload() && tooBig.failedToUpload())
        assertTrue("Too large" in tooBig.failedReason(), tooBig.failedReason())
        // The refused font never reaches the wire.
        assertNull(findLoad(sent, 0x06, 32 * 1024 + 1))
        // At firmware 112 the total has no CRC bytes added.
        val load = findLoad(sent, 0x04, bytes.size)!!
        assertArrayEquals(bytes, load.data)
        assertEquals(big.getGlassesSlot(), load.slot)
        // Every chunk but the last fills MTU_SIZE_TO_SEND, header included.
        assertEquals(List(load.chunks.size - 1) { MTU_SIZE_TO_SEND }, load.chunks.dropLast(1))

        fun images(n: Int) = List(n) { ImgSrc(byteArrayOf(it.toByte(), 5), ImageType.png, ImgSrc.Slot.invoke(it % 32), 1, 1) }
        assertTrue(screen.requestResourcesUpload(images(64)))
        assertTrue(screen.requestResourcesUpload(images(1)))
        // After 65 more images are accepted in two requests, the next request is refused.
        assertFalse(screen.requestResourcesUpload(images(1)))

        h.app.comm().disconnect()
        val buffer = SystemCanvasBuffer118()
        assertFalse(buffer.loadImageOrFontDataInternal(OpCode.loadImage, 1, png, crc32(png), 1))
        assertFalse(buffer.loadImageInternal(ImageSlot(1), png, ImageType.png))
        assertFalse(buffer.loadFontInternal(FontSlot(3), png, FontType.sif_4bpp))
        // With the link down, each load call returns false and nothing is queued.
        assertEquals(0, buffer.queue.commandsSize)
    }

    @Test
    fun `a failed or timed-out upload is sent once more, then reported failed until retryUpload or a new connection`() {
        val h = ready()
        val screen = Recording().also { it.add(Image(ImgSrc("arrow.png", ImgSrc.Slot.s1))) }
        h.app.screens().addScreen(screen)
        val arrow = (screen.elements.first() as Image).getResource()!!
        fun sentAgain(aheadMs: Long = 0): Boolean { h.tick(aheadMs); return findLoad(h.takeSent(), 0x04, png.size + 4) != null }
        fun loadFailed() = h.deliver(GlassesMessages.commandResult(OpCode.loadImage.rawValue, 1, arrow.getGlassesSlot()))

        assertTrue(sentAgain())
        loadFailed()
        // After a failure result the upload is not resent on the next tick, only on the tick
        // after.
        assertFalse(sentAgain())
        assertTrue(sentAgain())
        loadFailed()
        // The second failure stops resends, and the resource is reported failed.
        assertFalse(sentAgain())
        assertEquals(arrow, screen.results.last())
        assertTrue(arrow.failedToUpload())

        arrow.retryUpload(screen)
        assertTrue(sentAgain())
        assertFalse(sentAgain(aheadMs = 4000))
        assertFalse(sentAgain(aheadMs = 5000))
        // Ticks stamped 4 s and then 5 s ahead bring no resend; the next tick 5 s ahead sends the
        // upload once more.
        assertTrue(sentAgain(aheadMs = 5000))
        // A further 10 s with no result ends the retry, and the failure reason names a timeout.
        assertFalse(sentAgain(aheadMs = 10_000))
        assertTrue(arrow.failedToUpload())
        assertTrue("timeout" in arrow.failedReason(), arrow.failedReason())

        // on a new link the slot that failed is free of the old failure
        val slot = arrow.getGlassesSlot()
        h.app.comm().disconnect()
        h.connectReady(onState = 1 shl 10)
        // On the new link table 1 shows this slot empty and every other slot occupied, so the
        // upload returns to the same slot.
        h.deliver(GlassesMessages.cacheAllStatus(1, List(32) { if (it == slot) 0L else 100L + it }))
        assertTrue(sentAgain())
        assertEquals(slot, arrow.getGlassesSlot())
        // a link lost during the upload: the next one sends it again
        h.app.comm().disconnect()
        h.connectReady(onState = 1 shl 10)
        // The previous link was dropped before any result arrived, so the upload goes out again on
        // the next link.
        assertTrue(sentAgain())
    }

    @Test
    fun `an image whose frame finds the link already dropped is sent on the next link`() {
        val h = ready()
        var drop = true
        h.app.screens().addScreen(object : Screen() {
            // The first frame's update drops the link, so the image's frame meets a closed link.
            override fun onUpdateUI(timestampMs: Long) { if (drop) { drop = false; h.app.comm().disconnect() } }
        }.apply { add(Image(ImgSrc("arrow.png", ImgSrc.Slot.s1))) })
        h.tick()
        h.connectReady(onState = 1 shl 10)
        h.tick()
        assertNotNull(findLoad(h.takeSent(), 0x04, png.size + 4))
    }

    @Test
    fun `resources requested for upload that a dropped link left in flight or queued are reported failed, and retryUpload sends them on the next link`() {
        val h = ready()
        val screen = Recording().also { h.app.screens().addScreen(it) }
        val data = listOf(Random(5).nextBytes(2000), Random(6).nextBytes(2100))
        val images = data.mapIndexed { i, d -> ImgSrc(d, ImageType.png, ImgSrc.Slot.invoke(i + 1), 8, 8) }
        assertTrue(screen.requestResourcesUpload(images))
        h.tick()
        val sent = h.takeSent()
        // Only one of the two images goes out on the first tick; the other stays queued.
        assertEquals(1, data.count { findLoad(sent, 0x04, it.size + 4) != null })

        h.app.comm().disconnect()
        // Dropping the link reports both images, the one in flight and the one queued.
        assertEquals(images.toSet(), screen.results.toSet())
        h.connectReady(onState = 1 shl 10)
        images.forEach { it.retryUpload(screen) }
        val loads = data.map {
            h.tick()
            val sentNow = h.takeSent()
            val load = data.firstNotNullOf { d -> findLoad(sentNow, 0x04, d.size + 4) }
            // Each upload is acked as a success so that the next one can go.
            h.deliver(GlassesMessages.commandResult(OpCode.loadImage.rawValue, 0, load.slot))
            load.data
        }
        // Both images arrive, each with its CRC appended, in either order.
        assertEquals(data.map { it + le32(crc32(it)) }.map { it.toList() }.toSet(), loads.map { it.toList() }.toSet())
    }

    @Test
    fun `after the link reports a larger MTU, a large image goes out whole in chunks of that size`() {
        val h = ready()
        try {
            // The larger MTU reported by the link sets the chunk size for later uploads.
            h.channel.reportMtu(300)
            val bytes = Random(4).nextBytes(7 * 1024)
            h.app.screens().addScreen(Screen().apply { add(Image(ImgSrc(bytes, ImageType.png, ImgSrc.Slot.s2, 8, 8))) })
            h.tick()
            val load = findLoad(h.takeSent(), 0x04, bytes.size + 4)!!
            assertArrayEquals(bytes + le32(crc32(bytes)), load.data)
            assertEquals(List(load.chunks.size - 1) { 300 }, load.chunks.dropLast(1))
        } finally {
            // MTU_SIZE_TO_SEND is a global that outlives the harness, so it is restored even if an
            // assertion fails.
            MTU_SIZE_TO_SEND = 150
        }
    }

    @Test
    fun `a font from the stand-in's folder goes to a custom slot and draws once loaded, and stock fonts are never uploaded`() {
        val h = ready()
        val digits = File("stubs/res/digits.4bpp.sif").readBytes()
        val screen = Screen().apply { add(Text(Font("digits.4bpp.sif", Font.Slot.s0)).setText("42")) }
        h.app.screens().addScreen(screen)
        h.tick()
        val load = findLoad(h.takeSent(), 0x06, digits.size + 4)!!
        assertArrayEquals(digits + le32(crc32(digits)), load.data)
        assertEquals(FontType.sif_4bpp.rawValue, load.type)
        // A custom font goes to one of slots 3 to 14.
        assertTrue(load.slot in 3..14, "slot ${load.slot}")
        h.deliver(GlassesMessages.commandResult(OpCode.loadFont.rawValue, 0, load.slot))
        h.tick()
        // After the success result, the text draws with 0x08 on the font's slot.
        assertTrue(h.takeSent().has(0x08, load.slot.toByte()))
        // the glasses lost the slot (an invalid slot reads as CRC 0): the font is sent again
        h.deliver(GlassesMessages.cacheStatus(2, load.slot, false, u32(crc32(digits))))
        h.tick()
        // A slot reported invalid counts as empty, so the font is uploaded again.
        assertNotNull(findLoad(h.takeSent(), 0x06, digits.size + 4))

        val small = FontSmall()
        assertTrue(small.wasUploadedToGlasses() && !small.failedToUpload())
        assertEquals(0, small.getGlassesSlot())
        assertEquals(2, FontLarge().getGlassesSlot())
        // Stock fonts are already on the glasses, in slots 0 and 2, so handleResourceUpload
        // returns false for them.
        assertFalse(small.handleResourceUpload(h.now, screen))
        // A custom load into a stock font slot is refused.
        assertFalse(SystemCanvasBuffer118().loadFontInternal(FontSlot.font2, digits, FontType.sif_4bpp))
    }

    @Test
    fun `the binary cache keeps the 50 most recently used entries`() {
        ready()
        val cache = ResourceBinaryCache()
        (0 until 50).forEach { cache.add("k$it", it) }
        assertEquals(0, cache.get("k0"))
        cache.add("k50", 50)
        assertNull(cache.get("k1"))
        // Reading k0 before adding k50 made it recently used, so k1, the least recently used, is
        // the entry evicted.
        assertEquals(0, cache.get("k0"))
        assertEquals(50, cache.get("k50"))
    }
}
