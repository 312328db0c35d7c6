package stubs

import app.photo.util.DiagnosticUtil
import app.transfer2.TokenVerifier
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the LAN PC receiver program, secure v2 protocol (HTTPS on port 18889; the QR code names
 * [host], the server listens on [listen], see [V2TestHost]).
 * Its TLS key is a fixed self-signed EC certificate (the pin its QR code carries); its key bundle
 * is signed by [V2Root], whose public key the app ships. It issues the grant, the QR description
 * and the phone grants with its own delegate key, checks the phone's device proofs, session
 * transcript and request MACs, signs its replies, decrypts the uploaded chunks and keeps the
 * photos (with their copies and template) and the reprints it receives. Pairings are approved as
 * soon as they are claimed with the QR code's code.
 */
class LanPcV2Server(
    val host: String,
    private val listen: String = host,
    val port: Int = 18889,
    private val rootKey: java.security.PrivateKey = V2Root.privateKey,
) {
    data class Photo(val fileName: String, val copies: Int, val templateId: String?, val bytes: ByteArray)
    data class Template(val id: String, val name: String, val frames: Int = 1)

    val photos = CopyOnWriteArrayList<Photo>()
    val reprints = CopyOnWriteArrayList<String>()
    val templates = CopyOnWriteArrayList<Template>()

    private val receiverId = "standin-receiver"
    private val grantId = "grant-1"
    private val pairingId = "pair-" + UUID.randomUUID()
    private val descriptionId = "desc-" + UUID.randomUUID()
    private val code = "4711"
    private val bootId = UUID.randomUUID().toString()
    private val bundleKey = ecKeyPair()
    private val delegate = ecKeyPair()
    private val now get() = System.currentTimeMillis() / 1000
    private val started = now
    private val tlsCert = CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(CERT).inputStream())
    private val tlsPin = b64u(sha256(tlsCert.publicKey.encoded))
    private val scopes = listOf("photos:upload", "transfers:read", "templates:read", "heartbeat", "reprints:create")
    private val limits = JsonObject().apply { TokenVerifier.limitKeys.forEach { addProperty(it, 100_000_000L) } }

    // Signed by the root's key (a test may hand it another key: a PC the shipped root never vouched for).
    private val keyBundle = V2Root.jwt("paima-transfer-key-bundle-v2", key = rootKey, claims = JsonObject().apply {
        addProperty("iss", "paima"); addProperty("aud", "paima-transfer-v2")
        addProperty("version", 1); addProperty("revocation_generation", 1)
        addProperty("iat", started - 10); addProperty("nbf", started - 10); addProperty("exp", started + 86_400)
        add("keys", JsonObject().apply { addProperty("pc-bundle-1", b64u(bundleKey.public.encoded)) })
    })
    private val grantClaims = JsonObject().apply {
        addProperty("iss", "paima"); addProperty("aud", "paima-transfer-v2")
        addProperty("grant_id", grantId); addProperty("account_id", "account-1"); addProperty("computer_device_id", "pc-1")
        addProperty("receiver_id", receiverId); addProperty("auth_context_id", "ctx-1"); addProperty("root_epoch", 1)
        addProperty("root_key_sha256", b64u(sha256(bundleKey.public.encoded))); addProperty("delegate_public_key", b64u(delegate.public.encoded))
        addProperty("tls_spki_sha256", tlsPin)
        add("capabilities", JsonArray().apply { add("receive_offline"); add("pair_offline") })
        add("scopes", JsonArray().apply { scopes.forEach { add(it) } }); add("limits", limits)
        addProperty("quota_bucket_id", "bucket-1"); addProperty("quota_generation", 1); addProperty("reset_at", started + 86_400)
        addProperty("min_protocol", 2); addProperty("policy_version", 1); addProperty("server_revocation_generation", 1)
        addProperty("iat", started - 10); addProperty("nbf", started - 10)
        addProperty("offline_not_after", started + 3600); addProperty("exp", started + 3600)
    }
    private val grant = V2Root.jwt("paima-offline-receiver-v2", grantClaims, bundleKey.private, "pc-bundle-1")

    private class Challenge(val path: String, val phoneKey: String, val nonce: String, val sessionId: String?, val sessionSalt: ByteArray?)
    private class Session(val id: String, val requestKey: ByteArray, val responseKey: ByteArray)
    private class Upload(val transferId: String, val manifest: JsonObject, val manifestBytes: ByteArray, val salt: ByteArray, val chunks: MutableMap<Long, ByteArray> = HashMap())

    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private var claimed = false
    private var phoneKey: String? = null
    private var pairKey = ByteArray(0)
    private var childGrant = ""
    private var server: HttpsServer? = null

    /** The pairing QR code the PC shows, valid for 100 s ([pin]: the TLS key digest it names). */
    fun qrCode(pin: String = tlsPin): String {
        val exp = now + 100
        val endpoints = JsonArray().apply { add(JsonObject().apply { addProperty("host", host); addProperty("port", port) }) }
        val description = V2Root.jwt("paima-transfer-description-v2", JsonObject().apply {
            add("endpoints", endpoints); addProperty("pairing_id", pairingId); addProperty("receiver_id", receiverId)
            addProperty("description_id", descriptionId); addProperty("exp", exp); addProperty("tls_spki_sha256", tlsPin)
            addProperty("parent_sha256", b64u(sha256(grant.toByteArray()))); addProperty("iat", now); addProperty("nbf", now)
        }, delegate.private, receiverId)
        descriptions[descriptionId] = description
        return JsonObject().apply {
            addProperty("v", 2); addProperty("receiver_id", receiverId); addProperty("description_id", descriptionId)
            addProperty("description_sha256", b64u(sha256(description.toByteArray()))); addProperty("pairing_id", pairingId)
            addProperty("code", code); add("endpoints", endpoints); addProperty("tls_spki_sha256", pin); addProperty("exp", exp)
            addProperty("offline_not_after", started + 3600); add("servers", JsonArray()); addProperty("version", 2); addProperty("salt", "")
        }.toString()
    }
    private val descriptions = ConcurrentHashMap<String, String>()

    @Synchronized
    fun start(): LanPcV2Server {
        if (server != null) return this
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)))
            setKeyEntry("tls", key, CharArray(0), arrayOf(tlsCert))
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, CharArray(0)) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(listen, port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/api/v2/transfer/") { ex -> ex.use { runCatching { handle(it) }.onFailure { e -> reply(it, 400, error(e.message ?: "REQUEST_REJECTED")) } } }
            start()
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v2/transfer")
        val body = ex.requestBody.readBytes()
        val method = ex.requestMethod
        when {
            method == "GET" && path.startsWith("/bootstrap/") -> {
                val description = descriptions[path.removePrefix("/bootstrap/")] ?: return reply(ex, 404, error("QR_EXPIRED"))
                reply(ex, 200, json("grant" to grant, "key_bundle" to keyBundle, "description" to description))
            }
            method == "GET" && path == "/authority" -> reply(ex, 200, json("key_bundle" to keyBundle, "grant" to grant))
            method == "POST" && (path == "/challenges" || path == "/sessions/challenges" || path == "/pairings/$pairingId/challenges") -> {
                val request = TokenVerifier.parseJson(body, false)
                if (request.has("code") && TokenVerifier.getStringField(request, "code") != code) return reply(ex, 403, error("PAIR_CODE_INVALID"))
                val session = path == "/sessions/challenges"
                val challenge = Challenge(TokenVerifier.getStringField(request, "path"), TokenVerifier.getStringField(request, "phone_key"),
                    b64u(random(32)), if (session) UUID.randomUUID().toString() else null, if (session) random(32) else null)
                val id = UUID.randomUUID().toString()
                challenges[id] = challenge
                reply(ex, 200, json("challenge_id" to id, "nonce" to challenge.nonce, "expires" to now + 60, "process_boot_id" to bootId).apply {
                    if (session) { addProperty("session_id", challenge.sessionId); addProperty("session_salt", b64u(challenge.sessionSalt!!)) }
                })
            }
            ex.requestHeaders.getFirst("X-Transfer-Session") != null -> signed(ex, method, path, body)
            method == "POST" -> wrapped(ex, path, TokenVerifier.parseJson(body, false))
            else -> reply(ex, 404, error("NOT_FOUND"))
        }
    }

    /** A challenge-wrapped POST: the device proof must be the phone key's signature over this challenge and body. */
    private fun wrapped(ex: HttpExchange, path: String, request: JsonObject) {
        val challenge = challenges.remove(TokenVerifier.getStringField(request, "challenge_id")) ?: return reply(ex, 403, error("CHALLENGE_UNKNOWN"))
        val body = request.getAsJsonObject("body")
        val proof = listOf("PAIMA-TRANSFER-DEVICE-V2", receiverId, grantId, pairingId, bootId, "POST", "/api/v2/transfer$path",
            TokenVerifier.getStringField(request, "challenge_id"), challenge.nonce, b64u(sha256(TokenVerifier.canonicalBytes(body))))
        if (challenge.path != "/api/v2/transfer$path" || !verifies(challenge.phoneKey, proof, TokenVerifier.getStringField(request, "device_proof"))) {
            return reply(ex, 403, error("DEVICE_PROOF_INVALID"))
        }
        when (path) {
            "/pairings/$pairingId/status" -> if (!claimed) reply(ex, 404, error("PAIR_NOT_FOUND")) else reply(ex, 200, json("state" to "APPROVED"))
            "/pairings/$pairingId/claim" -> {
                claimed = true
                phoneKey = challenge.phoneKey
                reply(ex, 200, json("state" to "APPROVED"))
            }
            "/pairings/$pairingId/credentials" -> {
                if (!claimed || challenge.phoneKey != phoneKey) return reply(ex, 403, error("PAIR_NOT_APPROVED"))
                pairKey = random(32)
                val t = now
                childGrant = V2Root.jwt("paima-phone-transfer-v2", JsonObject().apply {
                    addProperty("iss", receiverId); addProperty("aud", receiverId); addProperty("parent_grant_id", grantId)
                    addProperty("parent_sha256", b64u(sha256(grant.toByteArray())))
                    listOf("account_id", "computer_device_id", "receiver_id", "root_epoch").forEach { add(it, grantClaims.get(it)) }
                    addProperty("pair_id", pairingId); addProperty("phone_key_thumbprint", b64u(sha256(b64d(challenge.phoneKey))))
                    addProperty("pair_salt", b64u(random(32))); addProperty("key_epoch", 1)
                    add("scopes", grantClaims.get("scopes")); add("limits", limits); addProperty("local_revocation_generation", 1)
                    addProperty("iat", t); addProperty("nbf", t); addProperty("exp", minOf(t + 900, started + 3600))
                }, delegate.private, receiverId)
                reply(ex, 200, json("parent_grant" to grant, "child_grant" to childGrant, "pair_key" to b64u(pairKey)))
            }
            "/sessions" -> {
                val transcript = listOf("PAIMA-TRANSFER-SESSION-V2", b64u(sha256(grant.toByteArray())),
                    b64u(sha256(TokenVerifier.getStringField(body, "child_grant").toByteArray())), receiverId, bootId,
                    b64u(sha256(b64d(challenge.phoneKey))), TokenVerifier.getStringField(body, "client_nonce"), challenge.nonce,
                    challenge.sessionId!!, b64u(challenge.sessionSalt!!))
                val proof = DiagnosticUtil.signStringList(pairKey, transcript)
                if (TokenVerifier.getStringField(body, "child_grant") != childGrant || TokenVerifier.getStringField(body, "pair_proof") != proof ||
                    !verifies(challenge.phoneKey, transcript, TokenVerifier.getStringField(body, "transcript_signature"))) {
                    return reply(ex, 403, error("SESSION_PROOF_INVALID"))
                }
                val id = challenge.sessionId
                sessions[id] = Session(id, DiagnosticUtil.deriveSignature(listOf("PAIMA-TRANSFER-REQ-V2", id), pairKey, challenge.sessionSalt),
                    DiagnosticUtil.deriveSignature(listOf("PAIMA-TRANSFER-RESP-V2", id), pairKey, challenge.sessionSalt))
                reply(ex, 200, json("session_id" to id, "expires" to minOf(now + 600, started + 3600), "transcript_mac" to proof))
            }
            else -> reply(ex, 404, error("NOT_FOUND"))
        }
    }

    /** A request in a session: its MAC must check out; the reply carries the PC's MAC. */
    private fun signed(ex: HttpExchange, method: String, path: String, body: ByteArray) {
        val h = ex.requestHeaders
        val session = sessions[h.getFirst("X-Transfer-Session")] ?: return reply(ex, 409, error("SESSION_UNKNOWN"))
        val requestId = h.getFirst("X-Transfer-Request")
        val expected = DiagnosticUtil.signStringList(session.requestKey, listOf("PAIMA-TRANSFER-REQUEST-V2", session.id, requestId,
            h.getFirst("X-Transfer-Time"), method, "/api/v2/transfer$path", h.getFirst("Content-Type").orEmpty(), b64u(sha256(body))))
        if (expected != h.getFirst("X-Transfer-Mac")) return reply(ex, 401, error("REQUEST_MAC_INVALID"))
        fun answer(status: Int, bytes: ByteArray, type: String = "application/json") {
            ex.responseHeaders.add("X-Transfer-Response-Mac", DiagnosticUtil.signStringList(session.responseKey,
                listOf("PAIMA-TRANSFER-RESPONSE-V2", session.id, requestId, status.toString(), type, b64u(sha256(bytes)))))
            reply(ex, status, bytes, type)
        }
        val parts = path.split('/')
        when {
            method == "POST" && path == "/heartbeat" -> answer(200, json().bytes())
            method == "GET" && path == "/templates" -> answer(200, json("revision" to "r${templates.size}").apply {
                add("templates", JsonArray().apply {
                    templates.forEach {
                        add(json("template_id" to it.id, "revision" to "1", "name" to it.name, "frame_count" to it.frames, "width_px" to 1800,
                            "height_px" to 1200, "paper_label" to "6x4", "printers_total" to 1, "printers_online" to 1))
                    }
                })
            }.bytes())
            method == "GET" && parts.size == 4 && parts[1] == "templates" && parts[3] == "thumbnail" -> answer(200, THUMB, "image/jpeg")
            method == "POST" && path == "/uploads" -> {
                val request = TokenVerifier.parseJson(body, false)
                val manifestBytes = b64d(TokenVerifier.getStringField(request, "manifest_b64"))
                val manifest = TokenVerifier.parseJson(manifestBytes, false)
                val id = UUID.randomUUID().toString()
                val salt = random(32)
                uploads[id] = Upload(TokenVerifier.getStringField(manifest, "transfer_id"), manifest, manifestBytes, salt)
                answer(200, json("upload_id" to id, "upload_salt" to b64u(salt), "state" to "RECEIVING").bytes())
            }
            method == "GET" && parts.size == 3 && parts[1] == "uploads" -> {
                val upload = uploads[parts[2]] ?: return answer(404, error("UPLOAD_NOT_FOUND"))
                val total = TokenVerifier.getLongField(upload.manifest, "total_chunks")
                answer(200, json("state" to "RECEIVING").apply {
                    add("missing_chunks", JsonArray().apply { (0 until total).filter { it !in upload.chunks }.forEach { add(it) } })
                }.bytes())
            }
            method == "PUT" && parts.size == 5 && parts[1] == "uploads" && parts[3] == "chunks" -> {
                val id = parts[2]
                val upload = uploads[id] ?: return answer(404, error("UPLOAD_NOT_FOUND"))
                val index = parts[4].toLong()
                val manifestHash = b64u(sha256(upload.manifestBytes))
                val key = DiagnosticUtil.deriveSignature(listOf("PAIMA-TRANSFER-FILE-V2", upload.transferId, id, manifestHash), pairKey, upload.salt)
                val total = TokenVerifier.getLongField(upload.manifest, "total_chunks")
                val size = body.size - 16
                val aad = DiagnosticUtil.packLengthPrefixed(listOf("PAIMA-TRANSFER-CHUNK-V2", receiverId, "pc-1", upload.transferId, id, "1",
                    manifestHash, index.toString(), size.toString(), total.toString()))
                val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, java.nio.ByteBuffer.allocate(12).putInt(0).putLong(index).array()))
                    updateAAD(aad)
                    doFinal(body)
                }
                upload.chunks[index] = plain
                answer(200, json("state" to "RECEIVING").bytes())
            }
            method == "POST" && parts.size == 4 && parts[1] == "uploads" && parts[3] == "commit" -> {
                val upload = uploads[parts[2]] ?: return answer(404, error("UPLOAD_NOT_FOUND"))
                val m = upload.manifest
                val bytes = (0 until TokenVerifier.getLongField(m, "total_chunks")).map { upload.chunks[it]!! }.reduce { a, b -> a + b }
                if (b64u(sha256(bytes)) != TokenVerifier.getStringField(m, "plaintext_sha256")) return answer(409, error("UPLOAD_INCOMPLETE"))
                photos += Photo(TokenVerifier.getStringField(m, "display_filename"), TokenVerifier.getLongField(m, "copies").toInt(),
                    m.get("template_id")?.takeIf { it.isJsonPrimitive }?.asString, bytes)
                answer(200, json("state" to "DELIVERED", "transfer_id" to upload.transferId, "manifest_sha256" to b64u(sha256(upload.manifestBytes))).bytes())
            }
            method == "GET" && parts.size == 3 && parts[1] == "transfers" -> {
                val upload = uploads.values.firstOrNull { it.transferId == parts[2] && photos.isNotEmpty() }
                    ?: return answer(404, error("TRANSFER_NOT_FOUND"))
                answer(200, json("state" to "DELIVERED", "transfer_id" to upload.transferId, "manifest_sha256" to b64u(sha256(upload.manifestBytes)),
                    "attempt_no" to 1, "dispatch_state" to "QUEUED").bytes())
            }
            method == "POST" && path == "/reprints" -> {
                reprints += TokenVerifier.getStringField(TokenVerifier.parseJson(body, false), "photo_number")
                answer(200, json("state" to "QUEUED").bytes())
            }
            method == "GET" && parts.size == 3 && parts[1] == "reprints" -> answer(404, error("REPRINT_NOT_FOUND"))
            else -> answer(404, error("NOT_FOUND"))
        }
    }

    /** The phone key (base64url SPKI) signed [parts] (raw r||s, base64url). */
    private fun verifies(phoneKey: String, parts: List<String>, signature: String): Boolean = runCatching {
        val raw = b64d(signature)
        fun int(b: ByteArray) = BigInteger(1, b).toByteArray().let { byteArrayOf(0x02, it.size.toByte()) + it }
        val seq = int(raw.copyOfRange(0, 32)) + int(raw.copyOfRange(32, 64))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64d(phoneKey))))
            update(DiagnosticUtil.packLengthPrefixed(parts))
            verify(byteArrayOf(0x30, seq.size.toByte()) + seq)
        }
    }.getOrDefault(false)

    private fun json(vararg pairs: Pair<String, Any?>) = TokenVerifier.jsonObjectOf(*pairs)
    private fun JsonObject.bytes() = TokenVerifier.canonicalBytes(this)
    private fun error(code: String) = json("error" to json("code" to code)).bytes()
    private fun reply(ex: HttpExchange, status: Int, json: JsonObject) = reply(ex, status, json.bytes())

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private companion object {
        // The PC's fixed TLS identity: a self-signed EC P-256 certificate and its key (test use only).
        const val CERT = "MIIBcDCCARegAwIBAgIUINBKs0qIug6d9cpQXEfWSzV0KZ8wCgYIKoZIzj0EAwIwDTELMAkGA1UEAwwCcGMwIBcNMjYxMjE2MDQwOTQwWhgPMjEyNjExMjIwNDA5NDBa" +
            "MA0xCzAJBgNVBAMMAnBjMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjPCN2itMWfiuLvJa+suToZXG7b5VFXkTikO/OrDq7FlxRAmciRbgZMtNIRyEFkC/iiIM9Y4M" +
            "RbMo6MEgWoewdaNTMFEwHQYDVR0OBBYEFB3kGQHwXfKMF3H5dNSwCZMjlR/nMB8GA1UdIwQYMBaAFB3kGQHwXfKMF3H5dNSwCZMjlR/nMA8GA1UdEwEB/wQFMAMBAf8w" +
            "CgYIKoZIzj0EAwIDRwAwRAIgRJ4C+7xVDux389z806t4lQLj9Sp78NnP6Has/4fl8msCIFNB+A7pqYWUnq/LHGUidEq9gvS4gqymgmkinexoPQCU"
        const val KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgdG4TWi/DvlJgdBxn8R8r0ctzBOTHV/dou0q+ikq58CShRANCAASM8I3aK0xZ+K4u8lr6y5OhlcbtvlUVeROKQ786sOrsWXFECZyJFuBky00hHIQWQL+KIgz1jgxFsyjowSBah7B1"
        val THUMB: ByteArray = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()

        fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        fun b64d(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
        fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
    }
}
