// Stand-in: a tag near the phone (a device, not rebuilt here). It answers Android's tag service over 1024 bytes of
// memory, so that Android's own NfcA, MifareClassic, MifareUltralight, IsoDep and Ndef code runs on it.
package stubs

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology.ISO_DEP
import android.nfc.tech.TagTechnology.MIFARE_CLASSIC
import android.nfc.tech.TagTechnology.MIFARE_ULTRALIGHT
import android.nfc.tech.TagTechnology.NDEF
import android.nfc.tech.TagTechnology.NFC_A
import android.os.Bundle

class StandInTag(uid: ByteArray, historicalBytes: ByteArray?) : INfcTag.Default() {
    val memory = ByteArray(1024)
    private var message: NdefMessage? = null
    var timeout = 0
    private var technology = 0

    val tag = Tag(
        uid,
        intArrayOf(NFC_A, MIFARE_CLASSIC, MIFARE_ULTRALIGHT, ISO_DEP, NDEF),
        arrayOf(
            Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(0x04, 0x00)) },
            Bundle(),
            Bundle(),
            Bundle().apply { putByteArray("histbytes", historicalBytes) },
            Bundle().apply {
                putParcelable("ndefmsg", null)
                putInt("ndefmaxlength", memory.size)
                putInt("ndefcardstate", Ndef.NDEF_MODE_READ_WRITE)
                putInt("ndeftype", Ndef.TYPE_2)
            }
        ),
        1, 1L, this
    )

    override fun connect(handle: Int, tech: Int): Int {
        technology = tech
        return 0
    }

    /**
     * Always reports the tag as present, whereas a real tag stops being present once it leaves the
     * field.
     */
    override fun isPresent(handle: Int) = true
    override fun isNdef(handle: Int) = true
    override fun isTagUpToDate(cookie: Long) = true
    override fun ndefRead(handle: Int) = message

    override fun ndefWrite(handle: Int, msg: NdefMessage): Int {
        message = msg
        return 0
    }

    override fun setTimeout(tech: Int, timeout: Int): Int {
        this.timeout = timeout
        return 0
    }

    override fun getTimeout(tech: Int) = timeout

    override fun resetTimeouts() {
        timeout = 0
    }

    // Authenticate, read (0x30) and write (0xA0, 0xA2) by block or page, and ISO READ BINARY; anything else fails.
    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        val unit = if (technology == MIFARE_CLASSIC) MifareClassic.BLOCK_SIZE else MifareUltralight.PAGE_SIZE
        val at = (data.getOrElse(1) { 0 }.toInt() and 0xff) * unit
        val response = runCatching {
            when (data[0].toInt() and 0xff) {
                // Authentication succeeds whatever key is sent, whereas a real MIFARE Classic card
                // refuses a wrong key.
                0x60, 0x61 -> ByteArray(0)
                0x30 -> memory.copyOfRange(at, at + 16)
                0xA0, 0xA2 -> ByteArray(0).also { data.copyInto(memory, at, 2) }
                0x00 -> {
                    check(data[1] == 0xB0.toByte())
                    val offset = (data[2].toInt() and 0xff shl 8) or (data[3].toInt() and 0xff)
                    memory.copyOfRange(offset, offset + (data[4].toInt() and 0xff).let { if (it == 0) 256 else it }) +
                        byteArrayOf(0x90.toByte(), 0x00)
                }
                else -> null
            }
        }.getOrNull() ?: return TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, response)
    }
}
