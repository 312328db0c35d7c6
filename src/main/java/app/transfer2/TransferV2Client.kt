/*
 * Pairs the phone with a desktop receiver from a scanned QR payload, checks the receiver's
 * identity, and keeps one session per host for later transfers. pair validates the QR and tries
 * each private-LAN endpoint through bootstrap. bootstrap fetches the receiver's grant, key bundle
 * and signed description and checks them against the QR and the bundled trust roots. pair then
 * claims the pairing with the QR code and persists it. Per-host state lives in the
 * PROTOCOL_PREFERENCES integer map and the shared PhoneTransferClient.sessions cache, which
 * getSession, isPaired, markUnpaired and savePaired change while synchronized on this object.
 */
package app.transfer2

import android.content.Context
import androidx.appcompat.widget.SecurePairingStore
import com.example.paimalink.util.FileLogger
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal object TransferV2Client {
    /**
     * Read directly only by isPaired, to detect hosts that have no protocol state entry.
     */
    private const val SECURE_PREFERENCES = "transfer_v2_secure"

    private const val PROTOCOL_PREFERENCES = "pc_transfer_protocol"
    /**
     * Default for hosts with no entry in PROTOCOL_PREFERENCES, so a missing key and an explicit 0
     * are treated alike.
     */
    private const val STATE_LEGACY_OR_UNKNOWN = 0
    private const val STATE_UNPAIRED = 1
    private const val STATE_PAIRED = 2


    suspend fun bootstrap(
        context: Context,
        host: String,
        pairing: JsonObject
    ): PhoneTransferClient {
        // The QR's certificate pin is passed to the connection, so the TLS key must match before
        // any bootstrap bytes are trusted.
        val spki = TokenVerifier.getStringField(pairing, "tls_spki_sha256")
        val connection = LanConnection(context.applicationContext, host, spki)
        val reply = try {
            val description = TokenVerifier.getStringField(pairing, "description_id")
            connection.sendRequest(
                method = "GET",
                path = "/api/v2/transfer/bootstrap/$description"
            )
        } catch (error: CancellationException) {
            // Cancellation and already-classified failures pass through unchanged; only other
            // exceptions collapse to BOOTSTRAP.
            throw error
        } catch (error: FailureException) {
            throw error
        } catch (error: Exception) {
            throw FailureException(TransferError.BOOTSTRAP)
        }
        if (reply.status != 200) {
            val code = errorCode(reply)
            // Only the exact code QR_EXPIRED is reported as such; any other non-200 reply,
            // including one without a readable code, becomes BOOTSTRAP.
            throw FailureException(if (code == "QR_EXPIRED") TransferError.QR_EXPIRED else TransferError.BOOTSTRAP)
        }
        // The receiver's grant and description must chain back to the trusted roots and match the QR code
        val body = try {
            // A single timestamp in seconds is used for every time check below, so all of them
            // judge the same instant.
            val now = System.currentTimeMillis() / 1000
            val parsed = TokenVerifier.parseJson(reply.bytes, false)
            val grant = TokenVerifier.getStringField(parsed, "grant")
            val keyBundle = TokenVerifier.getStringField(parsed, "key_bundle")
            val claims = TokenVerifier.verifyOfflineReceiverToken(
                grant,
                verifyTrustedKeys(context, keyBundle, now).get("keys").asJsonObject,
                now
            )
            // The grant must name the same receiver and TLS key as the QR, and its expiry must
            // equal the QR's offline_not_after exactly.
            require(
                TokenVerifier.getStringField(claims, "receiver_id") == TokenVerifier.getStringField(pairing, "receiver_id") &&
                    TokenVerifier.getStringField(claims, "tls_spki_sha256") == spki &&
                    TokenVerifier.getLongField(claims, "exp") == TokenVerifier.getLongField(pairing, "offline_not_after")
            )
            val description = TokenVerifier.getStringField(parsed, "description")
            // Hashing the raw description string ties it to the QR before its signature is even
            // checked.
            require(sha256Base64Url(description) == TokenVerifier.getStringField(pairing, "description_sha256"))
            // The description must be signed by the delegate key that the verified grant assigns
            // to this receiver_id.
            val descriptionClaims = TokenVerifier.verifyJwt(
                description,
                TokenVerifier.jsonObjectOf(
                    TokenVerifier.getStringField(claims, "receiver_id") to
                        TokenVerifier.getStringField(claims, "delegate_public_key")
                ),
                "paima-transfer-description-v2"
            )
            TokenVerifier.checkTimeWindow(descriptionClaims, now, 120L)
            // Each field is compared as a whole JSON element, so endpoints must match in order and
            // content.
            for (key in listOf("endpoints", "pairing_id", "receiver_id", "description_id", "exp", "tls_spki_sha256")) {
                require(descriptionClaims.get(key) == pairing.get(key))
            }
            // parent_sha256 links the description to this grant; a description taken from another
            // grant fails here.
            require(TokenVerifier.getStringField(descriptionClaims, "parent_sha256") == sha256Base64Url(grant))
            parsed
        } catch (error: Exception) {
            // Any parse, signature or mismatch error in the block becomes IDENTITY, so callers
            // cannot tell which check failed.
            throw FailureException(TransferError.IDENTITY)
        }
        // The pin, bundle and grant are stored as returned, and the connection is reused.
        // useKeystore stays false until pair finishes approval.
        return PhoneTransferClient(
            context = context.applicationContext,
            pairing = TokenVerifier.jsonObjectOf(
                "host" to host,
                "pin" to spki,
                "pair_id" to TokenVerifier.getStringField(pairing, "pairing_id"),
                "bundle" to TokenVerifier.getStringField(body, "key_bundle"),
                "parent" to TokenVerifier.getStringField(body, "grant")
            ),
            useKeystore = false,
            connection = connection
        )
    }

    private fun parseTemplate(json: JsonObject): TemplateEntry {
        val template = TokenVerifier.getStringField(json, "template_id")
        val revision = TokenVerifier.getStringField(json, "revision")
        val idPattern = FileNamePatterns.namePattern
        // Both identifiers must fully match the shared file-name pattern, or the entry is
        // rejected.
        require(idPattern.matches(template) && idPattern.matches(revision)) { "TEMPLATE_ID_INVALID" }
        val frames = TokenVerifier.getLongField(json, "frame_count")
        val width = TokenVerifier.getLongField(json, "width_px")
        val height = TokenVerifier.getLongField(json, "height_px")
        // Frame count is limited to 1..16 and both dimensions must fit in an Int, so the toInt
        // calls below cannot overflow.
        require(frames in 1L..16L && width >= 1 && height >= 1 && width <= Int.MAX_VALUE && height <= Int.MAX_VALUE) { "TEMPLATE_SIZE_INVALID" }
        val total = TokenVerifier.getLongField(json, "printers_total")
        val online = TokenVerifier.getLongField(json, "printers_online")
        // The name is cut to 64 characters, and printer counts above Int.MAX_VALUE are clamped
        // instead of rejected.
        return TemplateEntry(
            template, revision,
            TokenVerifier.getStringField(json, "name").take(64),
            frames.toInt(), width.toInt(), height.toInt(),
            TokenVerifier.getStringField(json, "paper_label"),
            total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            online.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        )
    }

    suspend fun loadTemplates(client: PhoneTransferClient): TemplateCatalog? {
        // Returns null without any request when the session lacks the templates:read scope.
        if (!client.hasScope("templates:read")) return null
        val response = try {
            client.sendSignedRequest("GET", "/templates", byteArrayOf(), "")
        } catch (error: SecurityRequestRejectedException) {
            // Only a SCOPE_DENIED rejection means no catalog; every other rejection is rethrown.
            if (error.code != "SCOPE_DENIED") throw error
            return null
        }
        val json = TokenVerifier.parseJson(response.bytes, true)
        val list = json.getAsJsonArray("templates")
        // Invalid entries are logged and skipped. Duplicates keep their first occurrence, and at
        // most 16 distinct templates are kept, so 20 valid entries with 2 duplicate ids still
        // yield 16.
        val templates = list.mapNotNull { item ->
            runCatching { parseTemplate(item.asJsonObject) }
                .onFailure { FileLogger.w("TransferV2Templates", "模板条目不合法，已跳过: ${it.message}") }
                .getOrNull()
        }.distinctBy { it.templateId }.take(16)
        return TemplateCatalog(TokenVerifier.getStringField(json, "revision"), templates)
    }

    suspend fun pair(
        context: Context,
        qrContent: String,
        progress: (String) -> Unit
    ): String {
        // The size limit is checked on UTF-8 bytes before parsing, so multi-byte characters count
        // by their encoded length.
        require(qrContent.toByteArray(Charsets.UTF_8).size <= 2048)
        val pairing = TokenVerifier.parseJson(qrContent.toByteArray(Charsets.UTF_8), false)
        TokenVerifier.checkFields(pairing, setOf("v", "receiver_id", "description_id", "description_sha256", "pairing_id", "code", "endpoints", "tls_spki_sha256", "exp", "offline_not_after", "servers", "version", "salt"))
        if (TokenVerifier.getLongField(pairing, "v") != 2L) throw FailureException(TransferError.QR_VERSION)
        val now = System.currentTimeMillis() / 1000
        val exp = TokenVerifier.getLongField(pairing, "exp")
        // The QR must still be valid and expire no more than 120 seconds ahead. For example, with
        // now = 1000, exp = 1000 or exp = 1121 are both rejected as QR_EXPIRED.
        if (exp <= now || exp > now + 120) throw FailureException(TransferError.QR_EXPIRED)
        val endpoints = pairing.get("endpoints").asJsonArray
        require(endpoints.size() in 1..4)
        try {
            // Trust roots are loaded once up front, so a missing or empty asset is reported as
            // TRUST_CONFIG before any network attempt.
            loadTrustRoots(context)
        } catch (error: Exception) {
            throw FailureException(TransferError.TRUST_CONFIG)
        }
        // Every endpoint must use port 18889 and a private IPv4 host. Repeated hosts are tried
        // only once.
        val hosts = endpoints.map {
            val endpoint = it.asJsonObject
            TokenVerifier.checkFields(endpoint, setOf("host", "port"))
            require(TokenVerifier.getLongField(endpoint, "port") == 18_889L)
            val host = TokenVerifier.getStringField(endpoint, "host")
            require(TokenVerifier.isPrivateIpv4(host))
            host
        }.distinct()
        progress("正在验证电脑身份")
        val expiresAtMillis = exp * 1000
        val startNanos = System.nanoTime()
        val untilExpiry = expiresAtMillis - System.currentTimeMillis()
        // The overall budget is the smaller of 12 seconds and the time left until QR expiry,
        // clamped at zero and measured on the monotonic clock. For example, with 5 s left only 5 s
        // are spent; with 90 s left, 12 s.
        val deadline = TimeUnit.MILLISECONDS.toNanos(minOf(12_000L, if (untilExpiry < 0L) 0L else untilExpiry)) + startNanos
        var failure = TransferError.NO_ROUTE
        var connected: Pair<String, PhoneTransferClient>? = null
        // Try each advertised endpoint until one bootstraps or the overall deadline passes
        for (host in hosts) {
            val remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (remainingMillis <= 0L) break
            try {
                // Each host gets at most 3 seconds or the remaining budget, whichever is less. A
                // timeout becomes TIMEOUT and is ranked like other failures.
                val client = withTimeoutOrNull(minOf(remainingMillis, 3000L)) { bootstrap(context, host, pairing) }
                    ?: throw FailureException(TransferError.TIMEOUT)
                connected = host to client
                break
            } catch (error: FailureException) {
                val reason = error.failure
                // The first real failure always replaces NO_ROUTE, and later ones replace it only
                // with a higher priority, so the most important reason across hosts is reported.
                if (failure == TransferError.NO_ROUTE || reason.priority > failure.priority) {
                    failure = reason
                }
                FileLogger.w("TransferV2Client", "phase=bootstrap, failure=$reason")
            }
        }
        val (host, client) = connected
            ?: throw FailureException(if (System.currentTimeMillis() >= expiresAtMillis) TransferError.QR_EXPIRED else failure)
        try {
            // Persisted first without the keystore; the record is persisted again with the
            // keystore once approval and establishment succeed.
            client.persistPairing()
            progress("请在电脑上确认这台手机")
            // The wait for desktop approval ends at QR expiry. If expiry has already passed, the
            // timeout returns null at once and yields APPROVAL_TIMEOUT.
            val approval = withTimeoutOrNull(expiresAtMillis - System.currentTimeMillis()) {
                client.claimPairing(TokenVerifier.getStringField(pairing, "code"))
            }
            if (approval == null) throw FailureException(TransferError.APPROVAL_TIMEOUT)
            client.refreshAndEstablish()
            // A cancelled caller stops here, before the pairing is switched to the keystore and
            // recorded as paired.
            coroutineContext.ensureActive()
            client.useKeystore = true
            client.persistPairing()
            savePaired(context, host, client)
            return host
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Server rejections are mapped by code; anything unrecognised, including parse or
            // storage errors, becomes PAIRING.
            val reason = when (error) {
                is FailureException -> error.failure
                is SecurityRequestRejectedException -> when (error.code) {
                    "PAIR_REVOKED" -> TransferError.APPROVAL_REJECTED
                    "QR_EXPIRED" -> TransferError.QR_EXPIRED
                    else -> TransferError.PAIRING
                }
                else -> TransferError.PAIRING
            }
            FileLogger.w("TransferV2Client", "phase=pairing, failure=$reason")
            throw FailureException(reason)
        }
    }

    @Synchronized
    fun getSession(context: Context, host: String): PhoneTransferClient? {
        val protocols = context.getSharedPreferences(PROTOCOL_PREFERENCES, Context.MODE_PRIVATE)
        // UNPAIRED hosts never get a session, even if a secure record or a cached session still
        // exists.
        val state = protocols.getInt(host, STATE_LEGACY_OR_UNKNOWN)
        when (state) {
            STATE_UNPAIRED -> return null
        }
        val sessions = PhoneTransferClient.sessions
        sessions[host]?.let { return it }
        // A missing secure record is normal for hosts with no protocol state, but for a host
        // marked PAIRED it is an error that asks the user to rescan.
        val pairing = SecurePairingStore(context).read(hostKey(host))
            ?: if (state == STATE_LEGACY_OR_UNKNOWN) return null
            else throw IllegalStateException("安全配对记录缺失，请重新扫码")
        // The cache is capped by clearing it completely, not by evicting one entry; cleared hosts
        // are rebuilt from storage on next use.
        if (sessions.size >= 8) sessions.clear()
        // Restored sessions use the keystore and pin the connection to the stored TLS key.
        return sessions.computeIfAbsent(host) { PhoneTransferClient(context.applicationContext, pairing, true, LanConnection(context.applicationContext, host, TokenVerifier.getStringField(pairing, "pin"))) }
    }

    @Synchronized
    fun isPaired(context: Context, host: String): Boolean {
        val protocols = context.getSharedPreferences(PROTOCOL_PREFERENCES, Context.MODE_PRIVATE)
        // The explicit protocol state decides first. Only hosts without one fall back to whether a
        // secure entry under the hashed host key exists.
        when (protocols.getInt(host, STATE_LEGACY_OR_UNKNOWN)) {
            STATE_UNPAIRED -> return false
            STATE_PAIRED -> return true
        }
        return context.getSharedPreferences(SECURE_PREFERENCES, Context.MODE_PRIVATE).contains(hostKey(host))
    }

    /**
     * Returns null when no session can be restored. Otherwise it reloads the stored pairing on the
     * IO dispatcher before refreshing authority, and errors from either step propagate.
     */
    suspend fun refreshSession(context: Context, host: String): Boolean? {
        val client = getSession(context, host) ?: return null
        withContext(Dispatchers.IO) { client.reloadPairing(context) }
        client.refreshAuthority()
        return true
    }

    suspend fun checkTransferStatus(context: Context, host: String) {
        try {
            val client = getSession(context, host)
            if (client != null) {
                // Failures are only logged by exception class name, so this check never fails the
                // caller except on cancellation.
                TransferCache.runCleanup(context, client)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            FileLogger.w("TransferV2Client", "转交状态查询失败: ${error.javaClass.simpleName}")
        }
    }

    /**
     * The host is hashed so the storage key does not contain it; the key is "host:" followed by 43
     * URL-safe Base64 characters.
     */
    internal fun hostKey(host: String): String = "host:" + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(host.toByteArray(Charsets.UTF_8)))

    private fun sha256Base64Url(text: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))

    internal fun errorCode(reply: Reply): String {
        val code = runCatching {
            // Expects a body of the form {"error":{"code":...}}. Any other shape yields null here.
            TokenVerifier.parseJson(reply.bytes, false).get("error").asJsonObject.get("code").asString
        }.getOrNull()
        if (code != null) {
            val pattern = Pattern.compile("[A-Z_]{1,64}")
            // Only 1 to 64 uppercase letters or underscores are accepted. For example,
            // "pair_revoked" or an empty string returns REQUEST_REJECTED.
            if (pattern.matcher(code).matches()) return code
        }
        return "REQUEST_REJECTED"
    }

    fun loadTrustRoots(context: Context): JsonObject {
        val roots = context.assets.open("transfer_v2_trusted_roots.json").use { stream ->
            TokenVerifier.parseJson(stream.readBytes(), false)
        }
        // An empty roots object means trust is not configured and throws with a user-facing
        // message.
        require(roots.size() > 0) { "安全传输信任配置尚未启用，请更新 App" }
        return roots
    }

    // Verifies the key bundle and keeps a stored floor so trust versions and revocations never roll back
    internal fun verifyTrustedKeys(context: Context, bundle: String, now: Long): JsonObject {
        val verified: JsonObject
        // The floor is read, checked and written under the shared client lock, so two concurrent
        // verifications cannot lower it.
        synchronized(PhoneTransferClient.lock) {
            val store = SecurePairingStore(context)
            val floor = store.read("trust-floor")
            val floorVersion = if (floor != null) TokenVerifier.getLongField(floor, "version") else 0L
            val floorRevocation = if (floor != null) TokenVerifier.getLongField(floor, "revocation") else 0L
            // The stored version is handed to bundle verification as its lower bound, and 0 is
            // used when no floor exists yet.
            verified = TokenVerifier.verifyTransferKeyBundle(bundle, loadTrustRoots(context), now, floorVersion)
            val revocation = TokenVerifier.getLongField(verified, "revocation_generation")
            require(revocation >= floorRevocation) { "TRUST_REVOCATION_ROLLBACK" }
            // The floor is raised when either value grows. For example, floor {version 3,
            // revocation 5} and bundle 3/6 store {3, 6}; a bundle with revocation 4 throws above.
            if (floor == null || TokenVerifier.getLongField(verified, "version") > floorVersion || revocation > floorRevocation) {
                store.write(
                    TokenVerifier.jsonObjectOf(
                        "version" to TokenVerifier.getLongField(verified, "version"),
                        "revocation" to revocation
                    ),
                    "trust-floor"
                )
            }
        }
        return verified
    }

    @Synchronized
    fun markUnpaired(context: Context, host: String) {
        // commit writes synchronously and its result is checked. The cached session is dropped,
        // but the secure pairing record is kept.
        check(context.getSharedPreferences(PROTOCOL_PREFERENCES, Context.MODE_PRIVATE).edit().putInt(host, STATE_UNPAIRED).commit()) { "无法保存电脑连接方式" }
        PhoneTransferClient.sessions.remove(host)
    }

    @Synchronized
    private fun savePaired(context: Context, host: String, client: PhoneTransferClient) {
        // The PAIRED state is committed before the client is cached, so a failed write throws and
        // nothing is cached.
        check(
            context.getSharedPreferences(PROTOCOL_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt(host, STATE_PAIRED).commit()
        ) { "无法保存电脑连接方式" }
        PhoneTransferClient.sessions[host] = client
    }

    suspend fun notifyReceiver(context: Context, host: String) {
        val client = try {
            // Both a failed lookup and an absent session are reported to the caller as NOT_PAIRED.
            getSession(context, host)
        } catch (error: Exception) {
            throw FailureException(TransferError.NOT_PAIRED)
        } ?: throw FailureException(TransferError.NOT_PAIRED)
        try {
            try {
                // A second NetworkStateException becomes RECEIVER_UNAVAILABLE.
                client.refreshAuthority()
            } catch (error: NetworkStateException) {
                // A dropped connection gets one more attempt
                client.refreshAuthority()
            }
        } catch (error: NetworkStateException) {
            throw FailureException(TransferError.RECEIVER_UNAVAILABLE)
        } catch (error: SecurityRequestRejectedException) {
            // Pairing-state rejections mean the user must pair again; a server-side timeout maps
            // to TIMEOUT, and any other code to RECEIVER_UNAVAILABLE.
            throw FailureException(
                when (error.code) {
                    "PAIR_NOT_APPROVED", "PAIR_NOT_FOUND", "PAIR_REVOKED" -> TransferError.NOT_PAIRED
                    "REQUEST_TIMEOUT" -> TransferError.TIMEOUT
                    else -> TransferError.RECEIVER_UNAVAILABLE
                }
            )
        }
    }
}
