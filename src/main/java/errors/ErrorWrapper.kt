package errors

// An error reply: [code, message, details].
object ErrorWrapper {
    fun wrap(error: Array<Any?>): List<Any?> = error.toList()
}
