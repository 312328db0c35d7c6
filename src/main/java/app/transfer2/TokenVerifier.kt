/*
 * Verifies ES256-signed three-part tokens against a kid-keyed map of trust-root public keys, then
 * checks their claims. verifyJwt splits the token and parses the header strictly. It then picks
 * the key named by kid, checks the signature and only then parses the payload. The two public
 * verify functions then demand an exact field set, a bounded time window and fixed issuer,
 * audience and per-token values. parseJson and readJsonValue form a strict parser, and the
 * get*Field helpers throw unless a field has exactly the expected JSON type, so every failure
 * surfaces as an exception rather than a return value.
 */
package app.transfer2

import app.photo.util.JsonValues
import app.photo.util.DiagnosticUtil.decodeUrlSafeBase64
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object TokenVerifier {
    // Order n of the P-256 curve
    val curveOrder = BigInteger(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
        16
    )
    /**
     * A receiver token's scopes must all come from this set; order is free but a repeated scope is
     * rejected.
     */
    val allowedScopes = setOf(
        "photos:upload",
        "transfers:read",
        "templates:read",
        "heartbeat",
        "reprints:create"
    )
    /**
     * A token's limits object must contain exactly these keys, no more and no fewer.
     */
    val limitKeys = setOf(
        "active_pairs",
        "pair_issues",
        "total_bytes",
        "total_tasks",
        "file_bytes",
        "copies",
        "phone_uploads",
        "receiver_uploads",
        "chunk_bytes"
    )
    /**
     * Full JSON number grammar, consulted only for numbers that are not safe non-negative integers
     * while any number is allowed; for example -1.5e3 matches but 01 and 1. do not.
     */
    val numberPattern = "-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?".toRegex()

    /**
     * Returns the verified claims or throws; now is compared directly with iat and exp, so it must
     * be in the same unit as those claims.
     */
    fun verifyOfflineReceiverToken(
        token: String,
        trustRoots: JsonObject,
        now: Long
    ): JsonObject {
        val claims = verifyJwt(token, trustRoots, "paima-offline-receiver-v2")
        checkFields(
            claims,
            setOf(
                "iss", "aud", "grant_id", "account_id", "computer_device_id", "receiver_id",
                "auth_context_id", "root_epoch", "root_key_sha256", "delegate_public_key",
                "tls_spki_sha256", "capabilities", "scopes", "limits", "quota_bucket_id",
                "quota_generation", "reset_at", "min_protocol", "policy_version",
                "server_revocation_generation", "iat", "nbf", "offline_not_after", "exp"
            )
        )
        // Lifetime cap of 86,400: with iat 1000, exp may be at most 87400.
        checkTimeWindow(claims, now, 86_400L)
        // The offline cutoff must coincide with exp, and min_protocol must be exactly 2.
        require(getStringField(claims, "iss") == "paima" &&
            getStringField(claims, "aud") == "paima-transfer-v2" &&
            getLongField(claims, "offline_not_after") == getLongField(claims, "exp") &&
            getLongField(claims, "min_protocol") == 2L)
        val capabilities = claims.getAsJsonArray("capabilities").map { it.asString }
        // Compared as an ordered list, so the reversed order or any extra entry fails.
        require(capabilities == listOf("receive_offline", "pair_offline"))
        // The decoded bytes are discarded; these calls matter only for whatever
        // decodeUrlSafeBase64 rejects given the length argument.
        listOf("root_key_sha256", "tls_spki_sha256").forEach {
            decodeUrlSafeBase64(getStringField(claims, it), 32)
        }
        decodeUrlSafeBase64(getStringField(claims, "delegate_public_key"), 91)
        validateScopesAndLimits(claims)
        return claims
    }

    fun verifyTransferKeyBundle(
        token: String,
        trustRoots: JsonObject,
        now: Long,
        minimumVersion: Long
    ): JsonObject {
        val bundle = verifyJwt(token, trustRoots, "paima-transfer-key-bundle-v2")
        checkFields(bundle, setOf("iss", "aud", "version", "revocation_generation", "iat", "nbf", "exp", "keys"))
        // 31,622,400 seconds is 366 days.
        checkTimeWindow(bundle, now, 31_622_400L)
        require(getStringField(bundle, "iss") == "paima" &&
            getStringField(bundle, "aud") == "paima-transfer-v2" &&
            getLongField(bundle, "version") >= minimumVersion)
        val keys = bundle.getAsJsonObject("keys")
        // Between one and eight keys; each kid must be 1 to 64 URL-safe characters, and each value
        // is decoded with the same 91 used for trust-root keys.
        require(keys.size() in 1..8)
        keys.entrySet().forEach { (kid, value) ->
            require("[A-Za-z0-9_-]{1,64}".toRegex().matches(kid))
            decodeUrlSafeBase64(value.asString, 91)
        }
        return bundle
    }

    fun canonicalBytes(value: JsonObject): ByteArray {
        return JsonValues.toCanonicalString(value).toByteArray(Charsets.UTF_8)
    }

    /**
     * Builds a JsonObject from name/value pairs; a repeated name replaces the earlier value, and
     * any unsupported value type throws.
     */
    fun jsonObjectOf(vararg pairs: Pair<String, Any?>): JsonObject {
        val result = JsonObject()
        for ((name, value) in pairs) {
            val element: JsonElement = when (value) {
                null -> JsonNull.INSTANCE
                is JsonElement -> value
                is String -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> throw IllegalStateException("JSON_VALUE_INVALID")
            }
            result.add(name, element)
        }
        return result
    }

    fun verifyJwt(
        token: String,
        trustRoots: JsonObject,
        expectedType: String
    ): JsonObject {
        // The length cap is applied before splitting or decoding anything.
        require(token.length <= 65_536)
        val parts = token.split(".")
        require(parts.size == 3)
        // The header is parsed strictly before the signature check; it only selects the algorithm,
        // type and key.
        val header = parseJson(decodeUrlSafeBase64(parts[0], null), false)
        checkFields(header, setOf("alg", "typ", "kid"))
        require(getStringField(header, "alg") == "ES256" &&
            getStringField(header, "typ") == expectedType)
        // An unknown kid or a non-string trust-root entry both end in TRUST_ROOT_UNKNOWN.
        val encodedKey = trustRoots[getStringField(header, "kid")]?.takeIf {
            it.isJsonPrimitive && it.asJsonPrimitive.isString
        }?.asString
            ?: throw IllegalStateException("TRUST_ROOT_UNKNOWN")
        val signature = decodeUrlSafeBase64(parts[2], 64)
        // The signature covers the original encoded header and payload text, not re-serialized
        // JSON.
        val signingInput = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)
        val publicKeyBytes = decodeUrlSafeBase64(encodedKey, 91)
        // SubjectPublicKeyInfo header of an uncompressed P-256 key
        val prefix = byteArrayOf(
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a.toByte(), 0x86.toByte(),
            0x48, 0xce.toByte(), 0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a.toByte(),
            0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x03, 0x01, 0x07, 0x03,
            0x42, 0x00, 0x04
        )
        // Rejects any key whose encoding does not begin with the fixed uncompressed P-256 header.
        require(publicKeyBytes.copyOfRange(0, prefix.size).contentEquals(prefix))
        require(signature.size == 64)
        // Both halves are read as unsigned big-endian integers.
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        // Low-S form only, to reject malleable signatures
        require(r.signum() > 0 && r < curveOrder)
        require(s.signum() > 0 && s <= curveOrder.shiftRight(1))
        // toByteArray is two's complement, so a value whose top bit is set gains a leading zero
        // byte. For example, an r starting with 0x80 becomes 33 bytes, which is what a DER INTEGER
        // needs. At most 4+33+33 = 70 bytes, so a single short-form length byte suffices.
        val rBytes = r.toByteArray()
        val sBytes = s.toByteArray()
        // Raw r||s signature re-encoded as DER for the JCA verifier
        val der = byteArrayOf(
            0x30,
            (4 + rBytes.size + sBytes.size).toByte(),
            0x02,
            rBytes.size.toByte()
        ) + rBytes + byteArrayOf(0x02, sBytes.size.toByte()) + sBytes
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(publicKeyBytes))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        verifier.update(signingInput)
        if (!verifier.verify(der)) throw IllegalArgumentException("SIGNATURE_INVALID")
        // The payload is parsed only after the signature has verified.
        return parseJson(decodeUrlSafeBase64(parts[1], null), false)
    }

    /**
     * Accepts 1 to 65,536 bytes of strict UTF-8 JSON whose top-level value is an object.
     */
    fun parseJson(bytes: ByteArray, allowAnyNumber: Boolean): JsonObject {
        if (bytes.size !in 1..65_536) throw IllegalArgumentException("JSON_SIZE_INVALID")
        val text = String(bytes, Charsets.UTF_8)
        // Malformed UTF-8 decodes to replacement characters, so re-encoding no longer matches the
        // input and is rejected here.
        if (!text.toByteArray(Charsets.UTF_8).contentEquals(bytes)) {
            throw IllegalArgumentException("JSON_ENCODING_INVALID")
        }
        JsonReader(StringReader(text)).use { reader ->
            reader.isLenient = false
            val result = readJsonValue(reader, 0, allowAnyNumber)
            // Trailing content after the first value, or a top-level array or scalar, is rejected.
            if (reader.peek() != JsonToken.END_DOCUMENT || result !is JsonObject) {
                throw IllegalArgumentException("JSON_INVALID")
            }
            return result
        }
    }

    fun readJsonValue(reader: JsonReader, depth: Int, allowAnyNumber: Boolean): JsonElement {
        // Nesting is limited to depth 19, counting the top-level value as 0.
        require(depth < 20)
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                val result = JsonObject()
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // Duplicate names are rejected rather than letting the later value silently
                    // win.
                    if (result.has(name)) throw IllegalArgumentException("JSON_DUPLICATE_FIELD")
                    result.add(name, readJsonValue(reader, depth + 1, allowAnyNumber))
                }
                reader.endObject()
                result
            }

            JsonToken.BEGIN_ARRAY -> {
                val result = JsonArray()
                reader.beginArray()
                while (reader.hasNext()) {
                    // Arrays are capped at 4,096 elements.
                    require(result.size() < 4_096)
                    result.add(readJsonValue(reader, depth + 1, allowAnyNumber))
                }
                reader.endArray()
                result
            }

            JsonToken.STRING -> JsonPrimitive(reader.nextString())
            JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
            JsonToken.NULL -> { reader.nextNull(); JsonNull.INSTANCE }
            JsonToken.NUMBER -> {
                val raw = reader.nextString()
                // Integers must be non-negative and within the JavaScript safe integer range
                val integer = raw.matches("0|[1-9][0-9]*".toRegex())
                // Digit strings that overflow Long become Long.MAX_VALUE, which exceeds the cap
                // and so goes to the double branch or is rejected.
                val value = raw.toLongOrNull() ?: Long.MAX_VALUE
                // "-3" is rejected in strict mode, but with allowAnyNumber it becomes the double
                // -3.0; "42" becomes a Long in both modes.
                if (!allowAnyNumber || integer && value <= 9_007_199_254_740_991L) {
                    require(raw.matches("0|[1-9][0-9]*".toRegex()) &&
                        raw.toLong() <= 9_007_199_254_740_991L)
                    JsonPrimitive(raw.toLong())
                } else {
                    if (!raw.matches(numberPattern)) throw IllegalArgumentException("JSON_NUMBER_INVALID")
                    JsonPrimitive(raw.toDouble())
                }
            }

            else -> throw IllegalStateException("JSON_INVALID")
        }
    }

    /**
     * Both a missing and an extra field fail, since the key set must equal expected exactly.
     */
    fun checkFields(value: JsonObject, expected: Set<String>) {
        if (value.keySet() != expected) throw IllegalArgumentException("FIELDS_INVALID")
    }

    /**
     * nbf must equal iat, and the window is iat <= now < exp, so a token is already invalid at
     * exactly now == exp.
     */
    fun checkTimeWindow(claims: JsonObject, now: Long, maxSeconds: Long) {
        val issued = getLongField(claims, "iat")
        val expires = getLongField(claims, "exp")
        if (getLongField(claims, "nbf") != issued ||
            issued > now || now >= expires || expires - issued > maxSeconds) {
            throw IllegalArgumentException("GRANT_EXPIRED")
        }
    }

    fun validateScopesAndLimits(claims: JsonObject) {
        val scopes = claims.getAsJsonArray("scopes").map { it.asString }
        require(scopes.toSet().size == scopes.size && allowedScopes.containsAll(scopes))
        val limits = claims.getAsJsonObject("limits")
        checkFields(limits, limitKeys)
        // Each limit must be positive, so a zero limit is rejected.
        limitKeys.forEach { require(getLongField(claims.getAsJsonObject("limits"), it) > 0) }
    }

    fun isPrivateIpv4(host: String): Boolean {
        val address = host.split(".")
            .takeIf {
                it.size == 4 && it.all { part ->
                    val number = part.toIntOrNull()
                    // The round-trip check rejects leading zeros, a plus sign and other
                    // noncanonical parts.
                    number != null && number in 0..255 && number.toString() == part
                }
            }
            ?.map { it.toInt() }
            ?: return false
        return address[0] == 10 ||
            address[0] == 172 && address[1] in 16..31 ||
            address[0] == 192 && address[1] == 168
    }

    /**
     * Only a JSON string passes; a number or boolean with the same text fails.
     */
    fun getStringField(value: JsonObject, name: String): String {
        val field = value[name]
        if (field == null || !field.isJsonPrimitive || !field.asJsonPrimitive.isString) {
            throw IllegalArgumentException("FIELD_INVALID")
        }
        return field.asString
    }

    fun getLongField(value: JsonObject, name: String): Long {
        val field = value[name]
        if (field == null || !field.isJsonPrimitive || !field.asJsonPrimitive.isNumber) {
            throw IllegalArgumentException("FIELD_INVALID")
        }
        // The number is checked through its string form: a Long 5 yields "5" and passes, while a
        // double 5.0 yields "5.0" and is rejected.
        val raw = field.asString
        val integer = raw.matches("0|[1-9][0-9]*".toRegex())
        if (!integer) throw IllegalArgumentException("INTEGER_INVALID")
        val result = raw.toLong()
        require(result <= 9_007_199_254_740_991L)
        return result
    }
}
