package app.metrics

/** One metric line: "name key=value ...", the layout DiagnosticsLog writes. */
object ExitReasonFormatter {
    fun format(name: String, vararg fields: Pair<String, Any?>): String =
        fields.joinToString(" ", prefix = "$name ") { (key, value) -> "$key=$value" }
}
