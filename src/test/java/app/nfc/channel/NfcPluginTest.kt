/*
 * Checks the channel end to end under Robolectric. Each test starts with reader mode on and a
 * StandInTag found, then sends positional arguments to a handler by selector and inspects the list
 * it sends back. result expects a one-element success reply and unwraps it. reply returns the raw
 * list, whose first element is the error code on failure. Answers are compared with StandInTag's
 * memory, timeout and tech list to show that the calls reached the tag.
 */
package app.nfc.channel

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import dev.flutter.plugins.nfcmanager.ReaderFlagPigeon
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.StandInTag

@RunWith(RobolectricTestRunner::class)
class NfcPluginTest {
    /**
     * Written as lowercase hex, uid is id, the key that the plugin reports and that every call
     * uses.
     */
    private val uid = byteArrayOf(0x04, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e, 0x6f)
    private val id = "041a2b3c4d5e6f"
    /**
     * The second array is the IsoDep historical bytes that readIsoDep gives back.
     */
    private val standIn = StandInTag(uid, byteArrayOf(0x80.toByte(), 0x31))
    private val found = mutableListOf<String>()
    private lateinit var plugin: NfcPlugin

    @Before
    fun bringTagNear() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        plugin = NfcPlugin(activity) { found += it }
        shadowOf(plugin.api.adapter).setEnabled(true)
        // Selector 26 registers the reader callback and answers null. The dispatch below reaches
        // the plugin only through that callback.
        assertEquals(null, result(26, listOf(ReaderFlagPigeon.NFC_A, ReaderFlagPigeon.NFC_V)))
        shadowOf(plugin.api.adapter).dispatchTagDiscovered(standIn.tag)
    }

    private fun reply(selector: Int, vararg args: Any?): List<*> {
        var sent: Any? = null
        plugin.handlers[selector].handle(args.toList()) { sent = it }
        // Relies on the handler replying before handle returns; otherwise sent is still null and
        // the cast throws.
        return sent as List<*>
    }

    private fun result(selector: Int, vararg args: Any?): Any? =
        reply(selector, *args).also { assertEquals(it.toString(), 1, it.size) }[0]

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun adapterState() {
        shadowOf(plugin.api.adapter).setSecureNfcSupported(true)
        assertEquals(true, result(20))
        assertEquals(false, result(3))
        assertEquals(true, result(14))
    }

    @Test
    fun readerModeReportsFoundTag() {
        assertEquals(listOf(id), found)
        // Strings in place of enum values fail with a ClassCastException, which comes back as its
        // simple name.
        assertEquals("ClassCastException", reply(26, listOf("NFC_A"))[0])
    }

    @Test
    fun connectCheckClose() {
        assertEquals(false, result(4, id))
        // 0b110 selects techList entries 1 and 2, and the lower one, MifareClassic, is opened.
        // Connecting NfcA next replaces it.
        assertEquals("android.nfc.tech.MifareClassic", result(29, id, 0b110L))
        assertEquals(true, result(4, id))
        assertEquals("android.nfc.tech.NfcA", result(29, id, 0b1L))
        // Bit 5 points past the five technologies, so nothing is selected.
        assertEquals("unsupported", reply(29, id, 0b100000L)[0])
        // Closing returns true because a technology was open, and it drops the tag, so asking for
        // its id then gives not_found.
        assertEquals(true, result(8, id))
        assertEquals("not_found", reply(9, id)[0])
    }

    @Test
    fun tagIdTypeAndInfo() {
        assertArrayEquals(uid, result(9, id) as ByteArray)
        // The tag declares Ndef type 2, which Android names org.nfcforum.ndef.type2.
        assertEquals("org.nfcforum.ndef.type2", result(1, id))
        val info = result(27, id) as Map<*, *>
        assertArrayEquals(uid, info["id"] as ByteArray)
        assertEquals(standIn.tag.techList.toList(), info["techList"])
    }

    @Test
    fun settingsShowInInfo() {
        result(10, id, 3L)
        result(17, id, 1L, 9L)
        result(18, id, 2L, 8L)
        result(22, id, 0x21L)
        result(23, id, 64L)
        result(28, id, 5L)
        val info = result(27, id) as Map<*, *>
        assertEquals(
            mapOf("option" to 3L, "range" to listOf(1L, 9L), "rangeDelay" to listOf(2L, 8L), "flag" to 0x21L, "size" to 64L, "value" to 5L),
            info - "id" - "techList"
        )
        // Closing clears the settings, so after the tag is found again only id and techList
        // remain.
        result(8, id)
        shadowOf(plugin.api.adapter).dispatchTagDiscovered(standIn.tag)
        assertEquals(setOf("id", "techList"), (result(27, id) as Map<*, *>).keys)
    }

    @Test
    fun nfcACommandAndTimeout() {
        result(29, id, 0b1L)
        // 0xA2 writes page 5, memory bytes 20 to 23. The 0x30 read then returns 16 bytes from page
        // 5: the 4 written bytes and 12 zeros.
        result(0, id, bytes(0xA2, 5, 1, 2, 3, 4))
        assertArrayEquals(bytes(1, 2, 3, 4) + ByteArray(12), result(0, id, bytes(0x30, 5)) as ByteArray)
        result(6, id, 750L)
        // The timeout reaches StandInTag through NfcA's own code.
        assertEquals(750, standIn.timeout)
    }

    @Test
    fun isoDepApduAndHistoricalBytes() {
        // READ BINARY with offset 0x0102 and length 2 returns these two bytes followed by the
        // status 90 00.
        bytes(0xCA, 0xFE).copyInto(standIn.memory, 0x102)
        result(29, id, 0b1000L)
        assertArrayEquals(bytes(0x80, 0x31), result(5, id) as ByteArray)
        assertArrayEquals(bytes(0xCA, 0xFE, 0x90, 0x00), result(24, id, bytes(0x00, 0xB0, 0x01, 0x02, 0x02)) as ByteArray)
    }

    @Test
    fun mifareClassicBlocksAndSectors() {
        result(29, id, 0b10L)
        val block = ByteArray(16) { (it + 1).toByte() }
        // At 16 bytes per block, block 5 is memory bytes 80 to 95, and writeBlock answers with the
        // block read back.
        assertArrayEquals(block, result(15, id, 5L, block) as ByteArray)
        assertArrayEquals(block, result(11, id, 5L) as ByteArray)
        assertArrayEquals(block, standIn.memory.copyOfRange(80, 96))
        val sector = ByteArray(64) { (0x40 + it).toByte() }
        // Sector 2 starts at block 8, which is memory offset 128, and spans 64 bytes; writeSector
        // answers null.
        assertEquals(null, result(21, id, 2L, sector))
        assertArrayEquals(sector, standIn.memory.copyOfRange(128, 192))
        assertArrayEquals(sector, result(13, id, 2L) as ByteArray)
    }

    @Test
    fun mifareUltralightPagesAndUserMemory() {
        result(29, id, 0b100L)
        // The write and the read both answer the 16 bytes from page 8, where only the first 4 are
        // set.
        assertArrayEquals(bytes(9, 8, 7, 6) + ByteArray(12), result(16, id, 8L, bytes(9, 8, 7, 6)) as ByteArray)
        assertArrayEquals(bytes(9, 8, 7, 6) + ByteArray(12), result(12, id, 8L) as ByteArray)
        val data = ByteArray(21) { (it + 1).toByte() }
        assertArrayEquals(data, result(2, id, data) as ByteArray)
        // The 21 bytes fill pages 4 to 9, memory bytes 16 to 39, and the last page is padded with
        // three zeros.
        assertArrayEquals(data + ByteArray(3), standIn.memory.copyOfRange(16, 40))
        // readBytes trims the 32 bytes it read down to 18.
        assertArrayEquals(data.copyOf(18), result(19, id, 18L) as ByteArray)
    }

    @Test
    fun ndefReadAndWrite() {
        result(29, id, 0b10000L)
        // No message has been written yet, so readTag answers null.
        assertEquals(null, result(25, id))
        val message = NdefMessage(NdefRecord.createTextRecord("en", "hello")).toByteArray()
        assertArrayEquals(message, result(7, id, message) as ByteArray)
        assertArrayEquals(message, result(25, id) as ByteArray)
    }

    @Test
    fun errorReplies() {
        // An unknown id fails before any technology is needed.
        assertEquals("not_found", reply(0, "ffff", bytes(0x30, 0))[0])
        // With no technology open, reading a block gives unsupported.
        assertEquals("unsupported", reply(11, id, 4L)[0])
        result(29, id, 0b1L)
        // transmit needs IsoDep, but NfcA is the technology open.
        assertEquals("unsupported", reply(24, id, bytes(0x00, 0xB0, 0, 0, 1))[0])
        // StandInTag fails command 0x50, and Android's transceive turns the failure into an
        // IOException, reported both by simple name and in full.
        val failed = reply(0, id, bytes(0x50, 0x00))
        assertEquals("IOException", failed[0])
        assertEquals("java.io.IOException: Transceive failed", failed[1])
    }
}
