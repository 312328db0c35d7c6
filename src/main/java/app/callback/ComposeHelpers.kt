package app.callback

/**
 * Tails of the generated toString bodies: append the last values to the builder and return its text.
 */
object ComposeHelpers {
    @JvmStatic
    fun appendAndBuild(value: Long, suffix: String, builder: StringBuilder): String =
        builder.append(value).append(suffix).toString()

    @JvmStatic
    fun p(builder: StringBuilder, value: String?, suffix: String): String =
        builder.append(value).append(suffix).toString()
}
