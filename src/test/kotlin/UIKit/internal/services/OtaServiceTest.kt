/*
 * Tests the OTA service end to end over a harness link. OtaEvents records every handler call as a
 * string, and uploads() parses the upload commands out of the captured packets. This lets the
 * tests compare the uploaded bytes with the resource files and drive each step by delivering a
 * command result for the upload or install opcode. Waits and timeouts are measured on the platform
 * clock, so tickAfter re-reads that clock before each tick and one test sleeps. The tests cover
 * refusals, retries, timeouts, validation after the reconnect, and the developer add-on's
 * simulator.
 */
package UIKit.internal.services

import UIKit.addons.EVS_ADDON_DEVELOPER
import UIKit.addons.IEvsDeveloperService
import UIKit.app.Screen
import UIKit.app.SdkHarness
import UIKit.app.data.GlassesType
import UIKit.app.tech.OtaMetaData
import UIKit.app.tech.OtaVersion
import UIKit.internal.helpers.GlassesErrorCode
import UIKit.internal.helpers.OpCode
import UIKit.internal.ui.OtaScreen
import UIKit.services.IEvsOtaAvailableHandler
import UIKit.services.IEvsOtaEventsHandler
import UIKit.services.OtaErrorCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.ContextStub
import stubs.GlassesChannelStub
import stubs.GlassesMessages
import stubs.ResourcesManagerStub
import java.io.File

/** Records what the SDK tells the app's OTA handlers. */
private class OtaEvents : IEvsOtaEventsHandler, IEvsOtaAvailableHandler {
    /**
     * Handler calls in arrival order; the tests compare slices of this list.
     */
    val list = ArrayList<String>()
    override fun onOtaStarted(filesCount: Int) { list += "started:$filesCount" }
    override fun onOtaProgress(progress: Int) { list += "progress:$progress" }
    override fun onOtaFailed(errCode: OtaErrorCode, description: String) { list += "failed:$errCode" }
    override fun onOtaUploadCompleted() { list += "uploaded" }
    override fun onOtaInstallStarted() { list += "installing" }
    override fun onOtaInstallCompleted() { list += "installed" }
    override fun onOtaAvailable(version: Int) { list += "available:$version" }
}

/** One OTA upload command (0x1C) the glasses received: kind, section, section size, its chunk of data. */
private class Upload(val kind: Int, val section: Int, val sectionSize: Int, val data: ByteArray)

class OtaServiceTest {
    private var sdk: SdkHarness? = null
    /**
     * JUnit creates a new instance for each test by default, so every test starts with an empty
     * list.
     */
    private val ev = OtaEvents()

    @AfterEach
    fun tearDown() { sdk?.close() }

    /**
     * Little-endian 16-bit value from p[at] and p[at + 1].
     */
    private fun u16(p: ByteArray, at: Int) = (p[at].toInt() and 0xff) or ((p[at + 1].toInt() and 0xff) shl 8)

    /** Upload commands sent since the last call; each packet of the link holds one. */
    private fun SdkHarness.uploads(): List<Upload> {
        // Keeps only packets whose first byte is the upload opcode. Each one is read as kind at
        // byte 1, section at 2, section size at 5..6, data length at 7..8 and data from 9.
        val ups = channel.sent.map { it.second }.filter { it[0] == OpCode.otaUpload.rawValue }
            .map { p -> Upload(p[1].toInt(), p[2].toInt(), u16(p, 5), p.copyOfRange(9, 9 + u16(p, 7))) }
        // Cleared so the next call returns only what was sent after this one.
        channel.sent.clear()
        return ups
    }

    /**
     * Install commands turned into lists so that assertEquals compares them by content.
     */
    private fun SdkHarness.installCommands() =
        channel.sent.map { it.second }.filter { it[0] == OpCode.otaStart.rawValue }.map { it.toList() }

    /**
     * Answers a command the way the glasses would, with no error unless one is given.
     */
    private fun SdkHarness.glassesResult(op: OpCode, err: GlassesErrorCode = GlassesErrorCode.no_error) =
        deliver(GlassesMessages.commandResult(op.rawValue, err.rawValue))

    /**
     * Joins the chunks in send order so they can be compared with a whole file.
     */
    private fun data(ups: List<Upload>) = ups.fold(ByteArray(0)) { all, u -> all + u.data }

    private fun ready(fw: Int = 118, battery: Int = 80, onState: Int = 0, context: ContextStub = ContextStub()): SdkHarness {
        val h = SdkHarness(context).also { sdk = it }
        h.now = System.currentTimeMillis()
        // The handlers are set before the connect so the availability reported during it is
        // recorded.
        h.app.ota().overrideOtaProcessHandler(ev)
        h.app.ota().overrideOtaAvailableHandler(ev)
        return h.connectReady(fwVersion = fw, battery = battery, onState = onState)
    }

    /** A keep-alive ms after now: the OTA times its waits with the platform clock. */
    private fun SdkHarness.tickAfter(ms: Long) {
        // now is reset to the platform clock, so the tick lands ms after the present rather than
        // after an older harness time.
        now = System.currentTimeMillis()
        keepAlive(advanceMs = ms)
    }

    /** Starts the OTA and gives the two ticks it waits for the OTA screen to render. */
    private fun SdkHarness.startUpload() {
        app.ota().startOtaProcess()
        keepAlive(); keepAlive()
    }

    @Test
    fun `startOtaProcess uploads the stand-in's MAXIM then STM file and the OK results reach the install command`() {
        val h = ready(fw = 118)
        // Firmware 118 is offered 119.
        assertEquals(119, h.app.ota().getAvailableOta())
        h.startUpload()
        assertTrue(h.app.ota().isDuringOta())
        h.app.screens().addScreen(Screen("app")) // held back during the OTA
        assertTrue(h.app.screens().getTopmostScreen() is OtaScreen)

        val maxim = h.uploads()
        // The MAXIM file goes out first as kind 2; the STM file, kind 1, is sent once the glasses
        // answer OK.
        assertEquals(setOf(2), maxim.map { it.kind }.toSet())
        assertArrayEquals(File("stubs/res/ota/max_fw_119.bin").readBytes(), data(maxim))

        h.glassesResult(OpCode.otaUpload)
        val stm = h.uploads()
        assertEquals(setOf(1), stm.map { it.kind }.toSet())
        assertArrayEquals(File("stubs/res/ota/stm_fw_119.bin").readBytes(), data(stm))

        h.glassesResult(OpCode.otaUpload)
        // MAXIM install: kind 2, colour, the MAXIM file's size (600) little endian
        assertEquals(listOf(listOf<Byte>(0x1D, 2, 1, 0x58, 2, 0, 0)), h.installCommands())
        // Two files are announced; availability events that came earlier are skipped.
        assertEquals("started:2", ev.list.first { !it.startsWith("available") })
        assertEquals(listOf("progress:100", "uploaded", "installing"), ev.list.takeLast(3))
        // More than four progress events arrive, ending at 100 before the upload is reported
        // complete.
        assertTrue(ev.list.count { it.startsWith("progress") } > 4)
    }

    @Test
    fun `availability follows formal, required and last entries, a paused notice is dropped, and restore drops the override`() {
        val h = ready(fw = 105)
        // Firmware 105 gets 110 even though newer entries exist.
        assertEquals(110, h.app.ota().getAvailableOta()) // required entry wins
        assertEquals(listOf(110, 121, 119), h.app.ota().embeddedOtaVersions(GlassesType.color))
        h.app.comm().disconnect()
        h.connectReady(fwVersion = 112)
        assertEquals(119, h.app.ota().getAvailableOta()) // 121 is not formal, 119 is last
        h.app.comm().disconnect()
        h.connectReady(fwVersion = 119)
        // At 119 the glasses are up to date, and nothing is offered.
        assertNull(h.app.ota().getAvailableOta())
        // distinct() allows the same availability to be reported more than once.
        assertEquals(listOf("available:110", "available:119"), ev.list.distinct())

        h.app.comm().disconnect()
        ev.list.clear()
        // While paused, no availability event arrives; lifting the pause reports 119 for the
        // connected 118.
        h.app.ota().pauseOtaAvailableNotification(true)
        h.connectReady(fwVersion = 118)
        assertEquals(emptyList<String>(), ev.list)
        h.app.ota().pauseOtaAvailableNotification(false)
        assertEquals(listOf("available:119"), ev.list.distinct())

        val other = OtaEvents()
        h.app.ota().overrideOtaProcessHandler(other)
        // After the restore, the start below, made while disconnected, reports nothing to `other`.
        h.app.ota().restoreOtaDefaultHandlers()
        h.app.comm().disconnect()
        h.app.ota().startOtaProcess()
        assertEquals(emptyList<String>(), other.list)
    }

    @Test
    fun `OTA metadata comes from the current context's resources manager`(@TempDir empty: File) {
        // The first harness reads the default resources. The second, with an empty resource
        // folder, must find no OTA, so no metadata is kept from the earlier context.
        ready(fw = 118).close()
        sdk = null
        val h = ready(fw = 118, context = ContextStub(resources = ResourcesManagerStub(empty)))
        assertNull(h.app.ota().getAvailableOta())
    }

    @Test
    fun `start is refused when up to date, disconnected, too old, downgrading or on low battery`() {
        val h = ready(fw = 119)
        // Each start below is refused in turn: 119 is up to date, the next start is made while
        // disconnected, 99 is too old, 114 would go down to 110, and 20% and 40% battery are too
        // low.
        h.app.ota().startOtaProcess()
        h.app.comm().disconnect()
        h.connectReady(fwVersion = 118)
        h.app.comm().disconnect()
        h.app.ota().startOtaProcess()
        h.connectReady(fwVersion = 99)
        h.app.ota().startOtaProcess()
        h.app.comm().disconnect()
        h.connectReady(fwVersion = 114)
        (h.app.otaService).setOtaToInstall(OtaVersion(110).apply {
            color = OtaMetaData(GlassesType.color, 110, "", "bin", "ota/stm_fw_110", "ota/max_fw_110")
        })
        h.app.ota().startOtaProcess()
        h.app.comm().disconnect()
        h.connectReady(fwVersion = 118, battery = 20)
        h.app.ota().startOtaProcess()
        h.app.comm().disconnect()
        h.connectReady(fwVersion = 118, battery = 40)
        h.app.ota().startOtaProcess()
        assertEquals(
            listOf("failed:NoUpdateIsRequired", "failed:Disconnected", "failed:IncompatibleVersion",
                "failed:IncompatibleVersion", "failed:LowBattery", "failed:LowBattery"),
            ev.list.filter { it.startsWith("failed") })
        assertFalse(h.app.ota().isDuringOta())

        h.app.comm().disconnect()
        // The same 40% is accepted with the charger connected.
        h.connectReady(fwVersion = 118, battery = 40, onState = 1 shl 8) // charger connected
        h.app.ota().startOtaProcess()
        assertTrue(h.app.ota().isDuringOta())
    }

    @Test
    fun `a simulator channel is offered no OTA and cannot start one`() {
        // The simulator channel gets no availability event, so the refusal is the only entry.
        val h = ready(fw = 118, context = ContextStub(channel = GlassesChannelStub(simulator = true)))
        h.app.ota().startOtaProcess()
        assertEquals(listOf("failed:NotSupported"), ev.list)
        assertFalse(h.app.ota().isDuringOta())
    }

    @Test
    fun `a failed section waits 5 s and is sent again, the third failure in a row is fatal`(@TempDir dir: File) {
        File(dir, "ota").mkdirs()
        // A single resource line names the two files, which lets the MAXIM file be 20,000 bytes.
        File(dir, "ota/otas.txt").writeText("119;2024-05-02;true;true;stm_big;max_big;bin\n")
        val big = ByteArray(20_000) { (it * 7).toByte() }
        File(dir, "ota/max_big.bin").writeBytes(big)
        File(dir, "ota/stm_big.bin").writeBytes(ByteArray(50) { 1 })
        val h = ready(fw = 118, context = ContextStub(resources = ResourcesManagerStub(dir)))
        h.startUpload()
        val first = h.uploads()
        // A section holds at most 16384 bytes, so 20,000 bytes split into section 0 of 16384 and
        // section 1 of 3616.
        assertEquals(setOf(0 to 16384), first.map { it.section to it.sectionSize }.toSet())
        assertArrayEquals(big.copyOf(16384), data(first))

        h.glassesResult(OpCode.otaUpload)
        val second = h.uploads()
        assertEquals(setOf(1 to 20_000 - 16384), second.map { it.section to it.sectionSize }.toSet())
        assertArrayEquals(big.copyOfRange(16384, 20_000), data(second))

        // A CRC error on section 1 starts a 5 s wait, and the OK that follows does not move the
        // upload on.
        h.glassesResult(OpCode.otaUpload, GlassesErrorCode.crc_err)
        h.glassesResult(OpCode.otaUpload) // a late OK during the retry is ignored
        h.tickAfter(1000)
        // One second in, nothing has been resent.
        assertEquals(0, h.uploads().size)
        h.tickAfter(5100)
        // After 5.1 s section 1 is sent again with the same bytes.
        val again = h.uploads()
        assertEquals(setOf(1), again.map { it.section }.toSet())
        assertArrayEquals(data(second), data(again))

        h.glassesResult(OpCode.otaUpload, GlassesErrorCode.crc_err)
        h.tickAfter(5100)
        assertEquals(1, h.uploads().map { it.section }.toSet().single())
        // The third CRC error in a row ends the OTA with UploadError and removes the OTA screen.
        h.glassesResult(OpCode.otaUpload, GlassesErrorCode.crc_err)
        assertEquals("failed:UploadError", ev.list.last())
        assertFalse(h.app.ota().isDuringOta())
        assertFalse(h.app.screens().getTopmostScreen() is OtaScreen)
    }

    @Test
    fun `after the installs the status on reconnect decides success, an old version fails validation`() {
        val h = ready(fw = 118, onState = 1 shl 10)
        h.startUpload()
        h.glassesResult(OpCode.otaUpload)
        h.glassesResult(OpCode.otaUpload)
        h.glassesResult(OpCode.otaStart) // MAXIM install started
        h.channel.sent.clear()
        Thread.sleep(7_100) // the MAXIM install is given 7 s before the STM install
        // tickAfter(0) lets the OTA see that the 7 s have passed on the platform clock.
        h.tickAfter(0)
        // STM install: kind 1, colour, the STM file's size (400) little endian
        assertEquals(listOf(listOf<Byte>(0x1D, 1, 1, 0x90.toByte(), 1, 0, 0)), h.installCommands())

        h.app.comm().disconnect() // the glasses reboot
        // Reconnecting at 119 marks the install as successful.
        h.connectReadyWith(fw = 119)
        assertEquals("installed", ev.list.last())
        assertFalse(h.app.ota().isDuringOta())

        ev.list.clear()
        // A second run from 118 that reconnects still at 118 fails validation.
        h.startUploadTo(fw = 118)
        h.glassesResult(OpCode.otaUpload)
        h.glassesResult(OpCode.otaUpload)
        h.app.comm().disconnect()
        h.connectReadyWith(fw = 118)
        assertEquals("failed:InstallValidationError", ev.list.last { it.startsWith("failed") })
    }

    private fun SdkHarness.connectReadyWith(fw: Int) {
        app.comm().connect()
        deliver(GlassesMessages.commandResult(OpCode.handshake.rawValue))
        // both processors report the version they run
        deliver(GlassesMessages.systemStatus(SdkHarness.SERIAL, fw, 80).also { it[3] = fw.toByte() })
        // After the two cache statuses the app must report ready.
        deliver(GlassesMessages.cacheAllStatus(1, List(32) { 0L }), GlassesMessages.cacheAllStatus(2, List(15) { 0L }))
        assertTrue(app.isReady())
    }

    private fun SdkHarness.startUploadTo(fw: Int) {
        app.comm().disconnect()
        connectReadyWith(fw)
        startUpload()
    }

    @Test
    fun `an install start refused by the glasses ends the OTA at once, as do a disconnect and the timeouts`() {
        val h = ready(fw = 118)
        h.startUpload()
        h.glassesResult(OpCode.otaUpload)
        h.glassesResult(OpCode.otaUpload)
        // When the glasses refuse the install start for low battery, the OTA ends with LowBattery.
        h.glassesResult(OpCode.otaStart, GlassesErrorCode.err_ota_low_bat)
        assertEquals("failed:LowBattery", ev.list.last())
        assertFalse(h.app.ota().isDuringOta())

        h.startUpload()
        h.glassesResult(OpCode.otaUpload)
        h.glassesResult(OpCode.otaUpload)
        // With the uploads done and no answer to the install, 30.1 s later the result is
        // ReconnectTimeout.
        h.tickAfter(30_100)
        assertEquals("failed:ReconnectTimeout", ev.list.last())

        h.startUpload()
        // A disconnect during the OTA fails it with Disconnected.
        h.app.comm().disconnect()
        assertEquals("failed:Disconnected", ev.list.last())

        // The link has to be brought up again before the next start.
        h.connectReady()
        h.startUpload()
        // Each 15.1 s is an unanswered upload timing out, and each 5.1 s is the wait before its
        // resend.
        listOf(15_100L, 5_100, 15_100, 5_100, 15_100).forEach { h.tickAfter(it) } // no answer: two resends, then fatal
        assertEquals("failed:UploadTimeout", ev.list.last())
    }

    @Test
    fun `the developer add-on swaps in the OTA simulator, which plays an update through the reconnect or fails as asked`() {
        val h = ready(fw = 118)
        val dev = h.app.getAddOn(EVS_ADDON_DEVELOPER) as IEvsDeveloperService
        try {
            // Without the environment, startOtaSim returns false; the environment can be started
            // only once.
            assertFalse(dev.startOtaSim(null)) // no simulation environment yet
            assertTrue(dev.startOtaSimulationEnvironment(ev, ev))
            assertFalse(dev.startOtaSimulationEnvironment(ev, ev))
            ev.list.clear()
            // The simulation is armed with no error, so the run below completes.
            assertTrue(dev.startOtaSim(null))
            h.keepAlive()
            h.app.ota().startOtaProcess()
            assertTrue(h.app.screens().getTopmostScreen() is OtaScreen)
            repeat(43) { h.keepAlive() } // started, two uploads of 20 ticks, install and reconnect
            // The reconnect after the simulated install produces the "installed" event.
            h.connectReady()
            h.keepAlive()
            val progress = (5..100 step 5).map { "progress:$it" }
            // Twenty progress steps of 5 for each file, for two files.
            assertEquals(listOf("available:119", "started:2") + progress + progress + listOf("uploaded", "installing", "installed"), ev.list)
            assertFalse(h.app.screens().getTopmostScreen() is OtaScreen)

            ev.list.clear()
            assertTrue(dev.startOtaSim(OtaErrorCode.LowBattery))
            h.keepAlive()
            h.app.ota().startOtaProcess()
            repeat(30) { h.keepAlive() }
            // Asked for LowBattery, the simulation fails after reaching 30%.
            assertEquals(listOf("progress:25", "progress:30", "failed:LowBattery"), ev.list.takeLast(3))
            assertFalse(h.app.ota().isDuringOta())
        } finally {
            // A fresh OtaService replaces the simulator even if an assertion above failed.
            h.app.replaceOtaService(OtaService())
        }
    }
}
