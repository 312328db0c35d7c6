package app.photo.util

import com.google.gson.JsonElement

/**
 * Canonical JSON text: object members sorted by key, no whitespace, strings escaped the same way
 * every time, so the same value always gives the same bytes to hash or sign.
 */
object JsonValues {
    fun toCanonicalString(value: JsonElement): String = serialize(value)

    fun serialize(value: JsonElement): String = when {
        value.isJsonNull -> "null"
        value.isJsonObject -> value.asJsonObject.entrySet().sortedBy { it.key }
            .joinToString(",", "{", "}") { quoteString(it.key) + ":" + serialize(it.value) }
        value.isJsonArray -> value.asJsonArray.joinToString(",", "[", "]") { serialize(it) }
        value.asJsonPrimitive.isString -> quoteString(value.asString)
        else -> value.asJsonPrimitive.toString()
    }

    fun quoteString(text: String): String = buildString {
        append('"')
        for (c in text) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
