package reply

// Carries a handler's one answer back to the caller.
fun interface Reply {
    fun send(reply: Any?)
}
