package app.nfc.channel

// An error that the channel reports with its own code, message and details.
class NfcError(
    val code: String,
    override val message: String?,
    val details: Any?
) : Throwable()
