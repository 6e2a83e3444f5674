/*
 * Keeps the tags that reader mode finds, each under the lowercase hex of its id, and serves the
 * channel's calls on them. onTagDiscovered stores a tag and reports its id. connect opens one
 * technology per tag, and the read, write and timeout calls look that technology up through tech.
 * The set calls only record values in a per-tag map, which getTagInfo merges into its answer.
 * closeTag drops the tag together with its technology and settings, so later calls on that id fail
 * until the tag is found again.
 */
package app.nfc.channel

import android.app.Activity
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareClassic.BLOCK_SIZE
import android.nfc.tech.MifareUltralight
import android.nfc.tech.MifareUltralight.PAGE_SIZE
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcF
import android.nfc.tech.TagTechnology
import dev.flutter.plugins.nfcmanager.ReaderFlagPigeon
import java.util.concurrent.ConcurrentHashMap

// Serves NfcApi on the tags that the adapter finds in reader mode: each is kept under the lowercase hex of its id,
// with at most one connected technology and the settings given for it.
class NfcApiImpl(
    val adapter: NfcAdapter,
    private val activity: Activity,
    private val onTag: (String) -> Unit
) : NfcApi, NfcAdapter.ReaderCallback {

    // Found tags arrive on the reader's thread, calls on the host's.
    private val tags = ConcurrentHashMap<String, Tag>()
    /**
     * Only connect and closeTag change this map. onTagDiscovered leaves it alone, so a tag found
     * again under the same id keeps its open technology.
     */
    private val connected = mutableMapOf<String, TagTechnology>()
    /**
     * Holds each tag's recorded values under the keys option, range, rangeDelay, flag, size and
     * value; only closeTag clears them.
     */
    private val settings = mutableMapOf<String, MutableMap<String, Any?>>()

    override fun onTagDiscovered(tag: Tag) {
        // Each byte becomes two lowercase hex digits, so the id bytes 04 1a give "041a". A tag
        // with the same id replaces the one stored earlier.
        val id = tag.id.joinToString("") { "%02x".format(it) }
        tags[id] = tag
        onTag(id)
    }

    /**
     * Every tag call passes through here first, so an unknown or closed id fails with not_found
     * before any other check.
     */
    private fun tag(id: String): Tag = tags[id] ?: throw NfcError("not_found", "No tag with id $id.", null)

    /**
     * The tag is checked first, so not_found takes precedence over unsupported. Having no
     * technology open, or one of another class than T, gives unsupported. Asking for TagTechnology
     * accepts any open technology.
     */
    private inline fun <reified T : TagTechnology> tech(id: String): T {
        tag(id)
        return connected[id] as? T
            ?: throw NfcError("unsupported", "${T::class.java.simpleName} is not connected.", null)
    }

    private fun setting(id: String, key: String, value: Any?) {
        tag(id)
        // The tag's map is created on first use, and a later call with the same key overwrites the
        // earlier value.
        settings.getOrPut(id) { mutableMapOf() }[key] = value
    }

    /**
     * Only the default key A is tried, and a refusal becomes auth_failed. apply returns the card,
     * so a read or write can follow in the same chain.
     */
    private fun MifareClassic.authenticate(sector: Int) = apply {
        if (!authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT)) {
            throw NfcError("auth_failed", "Sector $sector refused key A.", null)
        }
    }

    /**
     * The flags' NfcAdapter values are ORed together: NFC_A and NFC_V give FLAG_READER_NFC_A or
     * FLAG_READER_NFC_V, and an empty list gives 0. This object is registered as the reader
     * callback.
     */
    override fun setReaderFlags(flags: List<ReaderFlagPigeon>) =
        adapter.enableReaderMode(activity, this, flags.fold(0) { all, flag -> all or flag.flag }, null)

    override fun connect(id: String, technologies: Long): String {
        val tag = tag(id)
        // Bit i selects techList[i], and the lowest selected entry wins. With techList NfcA,
        // MifareClassic, MifareUltralight, IsoDep, Ndef, the mask 0b110 picks MifareClassic. Bits
        // past the end of the list select nothing.
        val name = tag.techList.filterIndexed { i, _ -> technologies shr i and 1L == 1L }.firstOrNull()
            ?: throw NfcError("unsupported", "No technology of the tag is selected.", null)
        // The previous technology is closed before the new one opens, which keeps at most one per
        // tag. If the lookup above fails, the old technology stays open.
        connected.remove(id)?.close()
        // Calls the named class's static get(Tag) through reflection, since each android.nfc.tech
        // class has one.
        val tech = Class.forName(name).getMethod("get", Tag::class.java).invoke(null, tag) as TagTechnology
        // If connect throws, nothing is stored, so the tag is left with no technology open.
        tech.connect()
        connected[id] = tech
        return name
    }

    override fun checkTag(id: String): Boolean {
        tag(id)
        // Returns false both when no technology is open and when the open one has lost its
        // connection.
        return connected[id]?.isConnected ?: false
    }

    override fun closeTag(id: String): Boolean {
        tag(id)
        val tech = connected.remove(id)
        tech?.close()
        // The tag itself is forgotten as well, so further calls on this id give not_found. The
        // result says whether a technology was open.
        tags.remove(id)
        settings.remove(id)
        return tech != null
    }

    override fun getTagId(id: String): ByteArray = tag(id).id

    override fun getTagType(id: String): String =
        Ndef.get(tag(id))?.type ?: throw NfcError("unsupported", "The tag has no Ndef.", null)

    override fun getTagInfo(id: String): Map<String, Any?> {
        val tag = tag(id)
        // When two maps are added, the right one wins on a clash, but the setting keys never
        // coincide with id or techList.
        return mapOf("id" to tag.id, "techList" to tag.techList.toList()) + settings[id].orEmpty()
    }

    override fun setOption(id: String, bitmask: Long) = setting(id, "option", bitmask)

    override fun setRange(id: String, start: Long, end: Long) = setting(id, "range", listOf(start, end))

    override fun setRangeDelay(id: String, start: Long, end: Long) = setting(id, "rangeDelay", listOf(start, end))

    override fun setFlag(id: String, byte: Long) = setting(id, "flag", byte)

    override fun setSize(id: String, num: Long) = setting(id, "size", num)

    override fun setValue(id: String, value: Long) = setting(id, "value", value)

    override fun setTimeout(id: String, timeoutMs: Long) {
        // toInt keeps only the low 32 bits of the Long, so 750 stays 750.
        val timeout = timeoutMs.toInt()
        // Each class has its own timeout property, hence one branch per class. Ndef, or any other
        // technology, gives unsupported.
        when (val tech = tech<TagTechnology>(id)) {
            is NfcA -> tech.timeout = timeout
            is NfcF -> tech.timeout = timeout
            is IsoDep -> tech.timeout = timeout
            is MifareClassic -> tech.timeout = timeout
            is MifareUltralight -> tech.timeout = timeout
            else -> throw NfcError("unsupported", "${tech.javaClass.simpleName} has no timeout.", null)
        }
    }

    /**
     * Sends a raw NfcA frame and returns the tag's answer as it comes.
     */
    override fun transceive(id: String, data: ByteArray): ByteArray = tech<NfcA>(id).transceive(data)

    /**
     * Uses the same transceive as NfcA, but on an IsoDep, where data is an APDU.
     */
    override fun transmit(id: String, data: ByteArray): ByteArray = tech<IsoDep>(id).transceive(data)

    /**
     * Historical bytes exist only for NfcA-based cards and the higher-layer response only for
     * NfcB-based ones, so one of the two is used.
     */
    override fun readIsoDep(id: String): ByteArray? = tech<IsoDep>(id).run { historicalBytes ?: hiLayerResponse }

    override fun readBlock(id: String, addressBlock: Long): ByteArray {
        val block = addressBlock.toInt()
        // Authenticates the block's sector before every read. On a card with 4-block sectors,
        // block 5 lies in sector 1.
        return tech<MifareClassic>(id).run { authenticate(blockToSector(block)).readBlock(block) }
    }

    override fun writeBlock(id: String, addressBlock: Long, data: ByteArray): ByteArray {
        val block = addressBlock.toInt()
        return tech<MifareClassic>(id).run {
            authenticate(blockToSector(block)).writeBlock(block, data)
            // Returns the block as read back after the write.
            readBlock(block)
        }
    }

    override fun readSector(id: String, addressSector: Long): ByteArray {
        val sector = addressSector.toInt()
        return tech<MifareClassic>(id).run {
            val first = authenticate(sector).sectorToBlock(sector)
            (first until first + getBlockCountInSector(sector)).fold(ByteArray(0)) { all, block -> all + readBlock(block) }
        }
    }

    override fun writeSector(id: String, addressSector: Long, data: ByteArray) {
        val sector = addressSector.toInt()
        tech<MifareClassic>(id).run {
            val first = authenticate(sector).sectorToBlock(sector)
            // Cuts data into 16-byte blocks starting at the sector's first block, so 64 bytes for
            // sector 2 fill blocks 8 to 11. copyOfRange needs each 16-byte piece to be complete.
            for (offset in data.indices step BLOCK_SIZE) {
                writeBlock(first + offset / BLOCK_SIZE, data.copyOfRange(offset, offset + BLOCK_SIZE))
            }
        }
    }

    override fun readPage(id: String, addressPage: Long): ByteArray =
        tech<MifareUltralight>(id).readPages(addressPage.toInt())

    /**
     * writePage writes one 4-byte page; the answer is the 16 bytes from that page onward.
     */
    override fun writePage(id: String, addressPage: Long, data: ByteArray): ByteArray {
        val page = addressPage.toInt()
        return tech<MifareUltralight>(id).run {
            writePage(page, data)
            readPages(page)
        }
    }

    // User memory starts at page 4; readPages gives 4 pages (16 bytes) at a time.
    override fun readBytes(id: String, length: Long): ByteArray {
        val size = length.toInt()
        // Each 16-byte step advances 4 pages, and the result is trimmed to size. For example,
        // length 18 reads pages 4 to 7 and 8 to 11 (32 bytes) and keeps the first 18, while length
        // 0 gives an empty array.
        return tech<MifareUltralight>(id).run {
            (0 until size step 16).fold(ByteArray(0)) { all, offset -> all + readPages(4 + offset / PAGE_SIZE) }.copyOf(size)
        }
    }

    override fun writeTag(id: String, data: ByteArray): ByteArray {
        tech<MifareUltralight>(id).run {
            for (offset in data.indices step PAGE_SIZE) {
                // Each 4-byte slice goes to page 4 + offset / 4. copyOf pads with zeros first, so
                // for 21 bytes the last page holds byte 21 followed by three zeros.
                writePage(4 + offset / PAGE_SIZE, data.copyOf(offset + PAGE_SIZE).copyOfRange(offset, offset + PAGE_SIZE))
            }
        }
        // Answers with what the tag now holds over the written length.
        return readBytes(id, data.size.toLong())
    }

    /**
     * Gives null when the tag holds no NDEF message.
     */
    override fun readTag(id: String): ByteArray? = tech<Ndef>(id).ndefMessage?.toByteArray()

    override fun writeNdef(id: String, data: ByteArray): ByteArray = tech<Ndef>(id).run {
        writeNdefMessage(NdefMessage(data))
        // Returns the message as read back after the write.
        ndefMessage.toByteArray()
    }
}
