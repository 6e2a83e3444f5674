package handler

import reply.Reply

// Serves one channel method: takes the message's positional arguments and answers through the reply.
fun interface MessageHandler {
    fun handle(message: Any?, reply: Reply)
}
