package stubs

// Cloud API stand-in, binding group (BindingApiService): the PC side's "手机绑定" codes, the claim
// challenge, the confirm, credential recovery, token refresh and self-unbind. It keeps the
// sessions, claims and bindings it issues and answers from them; a confirm is checked against the
// public key the claim brought (ECDSA over the challenge nonce).

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BindingEndpoints(private val cloud: CloudServer) {
    class Session(val id: String, val secret: String, val account: String) {
        var operationId: String? = null
        var deviceId: String? = null
        var publicKey: String? = null
        var bindingId: String? = null
    }
    class Challenge(val id: String, val nonce: String, val session: Session)
    class Binding(val id: String, val deviceId: String, val account: String, var accessToken: String, var refreshToken: String)

    val sessions = ConcurrentHashMap<String, Session>()
    val challenges = ConcurrentHashMap<String, Challenge>()
    val bindings = ConcurrentHashMap<String, Binding>()
    /** Seconds an access token lives. */
    @Volatile var tokenLifetime = 3600L

    companion object {
        private var shared: BindingEndpoints? = null

        /** The binding group on CloudServer.shared(), registered once (a path registers only once). */
        @Synchronized
        fun shared(): BindingEndpoints = shared ?: BindingEndpoints(CloudServer.shared()).also { shared = it }
    }

    init {
        cloud.server.createContext("/api/v2/register/phone-binding-challenges") { ex -> challenge(ex) }
        cloud.server.createContext("/api/v2/register/binding:phone") { ex -> confirm(ex) }
        cloud.server.createContext("/api/v2/register/phone-binding-operations/") { ex -> recover(ex) }
        cloud.server.createContext("/api/v2/register/phone-token:refresh") { ex -> refresh(ex) }
        cloud.server.createContext("/api/v2/phone/binding:self_unbind") { ex -> unbind(ex) }
        cloud.server.createContext("/api/v2/phone/binding") { ex -> profile(ex) }
    }

    /** What the PC shows for account: a new binding code. */
    fun newCode(account: String): String {
        val session = Session(token(24), token(40), account)
        sessions[session.id] = session
        return "paimalink://phone-binding/v2?session_id=${session.id}&secret=${session.secret}"
    }

    /** The PC side revokes a binding (the phone is unbound from the account). */
    fun revoke(bindingId: String) { bindings.remove(bindingId) }

    private fun token(n: Int) = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").take(n)

    private fun error(ex: HttpExchange, status: Int, code: String) =
        cloud.respond(ex, status, """{"error":{"code":"$code"}}""")

    private fun newChallenge(ex: HttpExchange, session: Session) {
        val challenge = Challenge(token(16), token(32), session)
        challenges[challenge.id] = challenge
        cloud.respond(ex, 200, JsonObject().apply {
            addProperty("challenge_id", challenge.id); addProperty("nonce", challenge.nonce)
        }.toString())
    }

    private fun challenge(ex: HttpExchange) {
        val body = cloud.readJson(ex)
        val session = sessions[body.get("session_id").asString]
        val operationId = body.get("operation_id").asString
        if (body.get("purpose").asString == "recover") {
            when {
                session == null || session.operationId != operationId -> error(ex, 404, "PHONE_RECOVERY_CONTEXT_INVALID")
                session.bindingId == null -> error(ex, 409, "PHONE_CLAIM_NOT_COMMITTED")
                bindings[session.bindingId!!] == null -> error(ex, 401, "PHONE_BINDING_REVOKED")
                else -> newChallenge(ex, session)
            }
            return
        }
        when {
            session == null || session.secret != body.get("qr_secret").asString -> error(ex, 403, "PHONE_QR_INVALID")
            session.operationId != null && session.operationId != operationId -> error(ex, 404, "PHONE_QR_CLAIMED_BY_OTHER_OPERATION")
            else -> {
                session.operationId = operationId
                session.deviceId = body.get("device_id").asString
                session.publicKey = body.get("device_public_key").asString
                newChallenge(ex, session)
            }
        }
    }

    /** The challenge named in body, if the phone's signature over its nonce holds; it is used up. */
    private fun answered(body: JsonObject): Challenge? {
        val challenge = challenges.remove(body.get("challenge_id").asString) ?: return null
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(challenge.session.publicKey)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(challenge.nonce.toByteArray()) }
        return challenge.takeIf {
            body.get("device_id").asString == it.session.deviceId &&
                verifier.verify(Base64.getUrlDecoder().decode(body.get("signature").asString))
        }
    }

    private fun credentials(binding: Binding) = JsonObject().apply {
        addProperty("binding_id", binding.id); addProperty("account_name", binding.account)
        addProperty("access_token", binding.accessToken); addProperty("refresh_token", binding.refreshToken)
        addProperty("expires_in", tokenLifetime)
    }.toString()

    private fun confirm(ex: HttpExchange) {
        val body = cloud.readJson(ex)
        val challenge = answered(body) ?: return error(ex, 401, "PHONE_PROOF_INVALID")
        val session = challenge.session
        if (session.operationId != body.get("operation_id").asString) return error(ex, 404, "PHONE_QR_CLAIMED_BY_OTHER_OPERATION")
        val binding = Binding(token(20), session.deviceId!!, session.account, token(32), token(32))
        bindings[binding.id] = binding
        session.bindingId = binding.id
        cloud.respond(ex, 200, credentials(binding))
    }

    private fun recover(ex: HttpExchange) {
        val body = cloud.readJson(ex)
        val challenge = answered(body) ?: return error(ex, 401, "PHONE_PROOF_INVALID")
        val binding = challenge.session.bindingId?.let { bindings[it] } ?: return error(ex, 401, "PHONE_BINDING_REVOKED")
        binding.accessToken = token(32)
        cloud.respond(ex, 200, credentials(binding))
    }

    private fun refresh(ex: HttpExchange) {
        val body = cloud.readJson(ex)
        val binding = bindings[body.get("binding_id").asString] ?: return error(ex, 401, "PHONE_BINDING_REVOKED")
        if (binding.refreshToken != body.get("refresh_token").asString) return error(ex, 401, "PHONE_REFRESH_TOKEN_INVALID_OR_EXPIRED")
        binding.accessToken = token(32)
        binding.refreshToken = token(32)
        cloud.respond(ex, 200, credentials(binding))
    }

    private fun unbind(ex: HttpExchange) {
        cloud.readJson(ex)
        val token = ex.requestHeaders.getFirst("Phone-Access-Token")
        val binding = bindings.values.firstOrNull { it.accessToken == token } ?: return error(ex, 401, "PHONE_BINDING_REVOKED")
        bindings.remove(binding.id)
        cloud.respond(ex, 200, "{}")
    }

    private fun profile(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Phone-Access-Token")
        val binding = bindings.values.firstOrNull { it.accessToken == token } ?: return error(ex, 401, "PHONE_BINDING_REVOKED")
        cloud.respond(ex, 200, JsonObject().apply { addProperty("binding_id", binding.id); addProperty("account_name", binding.account) }.toString())
    }
}
