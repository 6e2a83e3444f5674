package app.nfc.channel

import android.app.Activity
import android.nfc.NfcAdapter
import handler.MessageHandler

// The start: the host creates it with its activity and hands each message for selector n to handlers[n].
class NfcPlugin(activity: Activity, onTag: (String) -> Unit) {
    val api = NfcApiImpl(NfcAdapter.getDefaultAdapter(activity), activity, onTag)
    val handlers: List<MessageHandler> = (0..29).map { NfcMessageHandler(api, it) }
}
