package systemchannels

object Texts {
    @JvmStatic
    fun concat(prefix: String, value: Any?): String = prefix + value
}
