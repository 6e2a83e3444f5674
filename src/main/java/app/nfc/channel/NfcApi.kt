/*
 * Declares the channel's NFC calls: enabling reader mode with flags, opening one of a tag's
 * technologies, and reads, writes and settings on the open one. Each tag call names its tag by the
 * id string that was reported when the tag was found. Numbers arrive as Long.
 */
package app.nfc.channel

import dev.flutter.plugins.nfcmanager.ReaderFlagPigeon

// The channel's NFC methods; each tag call takes the id that onTag reported for the tag.
interface NfcApi {
    fun setReaderFlags(flags: List<ReaderFlagPigeon>)
    /**
     * technologies is a bitmask over the order of the tag's techList. The call returns the class
     * name of the technology it opened.
     */
    fun connect(id: String, technologies: Long): String
    fun checkTag(id: String): Boolean
    fun closeTag(id: String): Boolean
    fun getTagId(id: String): ByteArray
    fun getTagType(id: String): String
    fun getTagInfo(id: String): Map<String, Any?>
    fun setOption(id: String, bitmask: Long)
    fun setRange(id: String, start: Long, end: Long)
    fun setRangeDelay(id: String, start: Long, end: Long)
    fun setFlag(id: String, byte: Long)
    fun setSize(id: String, num: Long)
    fun setValue(id: String, value: Long)
    fun setTimeout(id: String, timeoutMs: Long)
    fun transceive(id: String, data: ByteArray): ByteArray
    fun transmit(id: String, data: ByteArray): ByteArray
    /**
     * Gives null when the IsoDep has neither historical bytes nor a higher-layer response.
     */
    fun readIsoDep(id: String): ByteArray?
    fun readBlock(id: String, addressBlock: Long): ByteArray
    fun writeBlock(id: String, addressBlock: Long, data: ByteArray): ByteArray
    fun readSector(id: String, addressSector: Long): ByteArray
    fun writeSector(id: String, addressSector: Long, data: ByteArray)
    fun readPage(id: String, addressPage: Long): ByteArray
    fun writePage(id: String, addressPage: Long, data: ByteArray): ByteArray
    fun readBytes(id: String, length: Long): ByteArray
    fun writeTag(id: String, data: ByteArray): ByteArray
    fun readTag(id: String): ByteArray?
    fun writeNdef(id: String, data: ByteArray): ByteArray
}
