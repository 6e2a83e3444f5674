/*
 * Replays a script of channel messages against NfcPlugin under Robolectric and prints each answer.
 * run prepares an activity with NFC, builds the plugin and reads the file line by line. The words
 * nfc, secure and tag change the simulated adapter or bring a StandInTag near. Any other first
 * word is a handler selector, and arg turns the remaining words into its arguments. Replies are
 * printed through show, and a handler that throws is printed instead of ending the script.
 */
package example

import android.app.Activity
import android.content.pm.PackageManager
import app.nfc.channel.NfcPlugin
import dev.flutter.plugins.nfcmanager.ReaderFlagPigeon
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.StandInTag
import java.io.File

// Plays the host's part: NfcPlugin on an activity with NFC, then each line of the file named by -Dmessages.
@RunWith(RobolectricTestRunner::class)
class NfcExample {

    /**
     * Two hex digits make one byte, so "0a1f" gives 0x0a, 0x1f; with an odd length, the last chunk
     * is a single digit.
     */
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Bracketed words such as [NFC_A,NFC_V] must contain no spaces, because the line is split on
     * spaces. A numeric word becomes a Long, and any other word, such as a tag id, stays a String.
     */
    private fun arg(word: String): Any = when {
        word.startsWith("0x") -> hex(word.drop(2))
        word.startsWith("[") -> word.trim('[', ']').split(",").filter { it.isNotEmpty() }.map { ReaderFlagPigeon.valueOf(it) }
        else -> word.toLongOrNull() ?: word
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> value.joinToString("") { "%02x".format(it) }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        else -> value.toString()
    }

    @Test
    fun run() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val plugin = NfcPlugin(activity) { println("tag $it") }
        val adapter = shadowOf(plugin.api.adapter)
        adapter.setEnabled(true)
        File(System.getProperty("messages")).forEachLine { line ->
            val words = line.trim().split(" ")
            when (words[0]) {
                "" -> {}
                "nfc" -> adapter.setEnabled(words[1] == "on")
                "secure" -> {
                    adapter.setSecureNfcSupported(words[1] == "on")
                    plugin.api.adapter.enableSecureNfc(words[1] == "on")
                }
                "tag" -> adapter.dispatchTagDiscovered(StandInTag(hex(words[1]), words.getOrNull(2)?.let(::hex)).tag)
                else -> try {
                    // A first word that is not an Int, or that is out of range of the handlers,
                    // throws here and is printed by the catch below.
                    plugin.handlers[words[0].toInt()].handle(words.drop(1).map(::arg)) { println("$line -> ${show(it)}") }
                } catch (exception: Exception) {
                    println("$line -> threw $exception")
                }
            }
        }
    }
}
