package dev.flutter.plugins.nfcmanager

import android.nfc.NfcAdapter

// The reader-mode flags that the channel takes, each carrying its NfcAdapter flag.
enum class ReaderFlagPigeon(val flag: Int) {
    NFC_A(NfcAdapter.FLAG_READER_NFC_A),
    NFC_B(NfcAdapter.FLAG_READER_NFC_B),
    NFC_BARCODE(NfcAdapter.FLAG_READER_NFC_BARCODE),
    NFC_F(NfcAdapter.FLAG_READER_NFC_F),
    NFC_V(NfcAdapter.FLAG_READER_NFC_V),
    NO_PLATFORM_SOUNDS(NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS),
    SKIP_NDEF_CHECK(NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK)
}
