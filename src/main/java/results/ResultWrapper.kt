package results

// A successful reply: the result alone in a list.
object ResultWrapper {
    fun wrap(result: Any?): List<Any?> = listOf(result)
}
