/*
 * Implements the phone side of a paired transfer protocol: pairing with a computer, checking its
 * grants, opening a keyed session and sending requests whose responses are checked with a MAC.
 * claimPairing runs first; establishSession then calls refreshAuthority and fetches credentials.
 * It checks the parent and child grants, derives the per-session request and response keys, and
 * stores everything in the shared pairing JSON, which persistPairing writes out. Every unsigned
 * call before a session goes through postWithChallenge, which first obtains a server challenge and
 * then signs a device proof over it. Session-signed calls go through sendSignedRequest, which
 * serialises session setup on requestMutex and drops the session when a response fails its check.
 */
package app.transfer2

import android.content.Context
import androidx.appcompat.widget.SecurePairingStore
import app.photo.util.DiagnosticUtil.decodeUrlSafeBase64
import app.photo.util.DiagnosticUtil.deriveSignature
import app.photo.util.DiagnosticUtil.encodeUrlSafeBase64
import app.photo.util.DiagnosticUtil.sha256Base64 as hash
import app.photo.util.DiagnosticUtil.signStringList
import app.transfer2.TokenVerifier.getLongField
import app.transfer2.TokenVerifier.getStringField
import app.transfer2.TokenVerifier.jsonObjectOf as jsonOf
import app.transfer2.TokenVerifier.parseJson
import app.transfer2.TokenVerifier.canonicalBytes as toUtf8Bytes
import com.google.gson.JsonArray as k
import com.google.gson.JsonPrimitive as l_2
import com.google.gson.JsonObject as o
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one pairing's mutable state; the pairing JSON passed in is mutated in place and
 * re-persisted, so callers sharing that object see the updates.
 */
class PhoneTransferClient(
  val context: Context,
  val pairing: o,
  var useKeystore: Boolean,
  val connection: LanConnection
) {
  /**
   * Supplies the phone's public key and the signatures used in challenges, the session transcript
   * and device proofs.
   */
  internal val keySigner = TransferKeySigner()
  val pairingStore = SecurePairingStore(context)
  /**
   * Starts as the decoded middle dot-separated segment of the stored "parent" token;
   * refreshAuthority and establishSession later replace it with verified grants.
   */
  var parentGrant: o = parseJson(
    decodeUrlSafeBase64(getStringField(pairing, "parent").split(".")[1], null), false
  )
  /**
   * Null until establishSession succeeds; grantFingerprint and hasScope depend on it.
   */
  var childGrant: o? = null
  /**
   * The key fields stay empty until establishSession sets them; postWithChallenge with
   * session=true uses pairKey, so it must already be set.
   */
  var pairKey = ByteArray(0)
  var requestKey = ByteArray(0)
  var responseKey = ByteArray(0)
  /**
   * An empty string means there is no usable session; clearSession resets it to that.
   */
  var sessionId = ""
  var sessionExpiry = 0L
  /**
   * requestMutex serialises session setup and teardown, and pairingMutex serialises reprint
   * bookkeeping; Mutex is not reentrant, so neither may be taken again while held.
   */
  val requestMutex = Mutex()
  val pairingMutex = Mutex()

  /**
   * Joins grant id, root epoch and child key epoch, e.g. "g1:3:7"; throws if called before a child
   * grant exists.
   */
  val grantFingerprint: String get() {
    return "${getStringField(this.parentGrant, "grant_id")}:${getLongField(this.parentGrant, "root_epoch")}:${getLongField(this.childGrant!!, "key_epoch")}"
  }

  fun getPairId(): String = getStringField(this.pairing, "pair_id")

  val receiverId: String get() = getStringField(this.parentGrant, "receiver_id")

  val deviceId: String get() = getStringField(this.parentGrant, "computer_device_id")

  /**
   * Queries pairing status first and submits the claim with the code only when the computer
   * reports PAIR_NOT_FOUND; any other rejection propagates.
   */
  suspend fun claimPairing(code: String) {
    val pairingPath = "/pairings/${this.getPairId()}"
    var status = try {
      this.postWithChallenge("$pairingPath/status", newOperationBody()).first
    } catch (e: SecurityRequestRejectedException) {
      if (e.code != "PAIR_NOT_FOUND") {
        throw e
      }
      val claim = newOperationBody()
      claim.addProperty("code", code)
      this.postWithChallenge("$pairingPath/claim", claim, code).first
    }
    // Poll until the computer approves the pairing.
    while (getStringField(status, "state") != "APPROVED") {
      delay(1500L)
      status = this.postWithChallenge("$pairingPath/status", newOperationBody()).first
    }
  }

  suspend fun refreshAndEstablish() {
    this.requestMutex.withLock {
      this.establishSession()
    }
  }

  /**
   * Clears only when the current id still equals the caller's, so a session set up meanwhile by
   * another request is not thrown away.
   */
  suspend fun clearSession(staleSessionId: String) {
    this.requestMutex.withLock {
      if (this.sessionId == staleSessionId) {
        this.sessionId = ""
      }
    }
  }

  /**
   * Must run under requestMutex; callers use refreshAndEstablish or sendSignedRequest for that.
   */
  suspend fun establishSession() {
    // Reuses the session until 60 seconds before expiry, e.g. with expiry 1000 a call at 940 or
    // later sets up a new one.
    if (this.sessionId.length > 0 && currentEpochSeconds() < this.sessionExpiry - 60) {
      return
    }
    // Refreshes the bundle and parent token first, so the trust keys read from "bundle" below are
    // current.
    this.refreshAuthority()
    val credentials = this.postWithChallenge(
      "/pairings/${this.getPairId()}/credentials",
      newOperationBody()
    ).first
    // The trust keys come from the bundle saved by refreshAuthority, and they verify the parent
    // grant supplied with the credentials.
    val trustFloor = TransferV2Client.verifyTrustedKeys(
      this.context,
      getStringField(this.pairing, "bundle"),
      currentEpochSeconds()
    )
    val parentGrantToken = getStringField(credentials, "parent_grant")
    val grant = TokenVerifier.verifyOfflineReceiverToken(
      parentGrantToken,
      trustFloor.get("keys").asJsonObject,
      currentEpochSeconds()
    )
    // The new parent grant must keep the same receiver and match the pinned TLS key hash stored in
    // the pairing.
    if (getStringField(
        grant,
        "receiver_id"
      ) != this.receiverId || getStringField(
        grant,
        "tls_spki_sha256"
      ) != getStringField(
        this.pairing,
        "pin"
      )
    ) {
      throw IllegalArgumentException("Failed requirement.")
    }
    // The parent grant and its token are stored before the child checks, so a later failure still
    // leaves the newer parent in memory.
    this.parentGrant = grant
    this.pairing.addProperty("parent", parentGrantToken)
    val childGrantToken = getStringField(credentials, "child_grant")
    val currentEpochSeconds = currentEpochSeconds()
    // The child grant must be signed with the receiver's delegate key.
    val child = TokenVerifier.verifyJwt(
      childGrantToken,
      jsonOf(getStringField(grant, "receiver_id") to getStringField(grant, "delegate_public_key")),
      "paima-phone-transfer-v2"
    )
    // Requires the full field set before any value is compared, so the lookups below find each
    // key.
    TokenVerifier.checkFields(
      child,
      setOf(
        "iss", "aud", "parent_grant_id", "parent_sha256", "account_id",
        "computer_device_id", "receiver_id", "root_epoch", "pair_id", "phone_key_thumbprint",
        "pair_salt", "key_epoch", "scopes", "limits", "local_revocation_generation", "iat", "nbf",
        "exp"
      )
    )
    TokenVerifier.checkTimeWindow(child, currentEpochSeconds, 900L)
    TokenVerifier.checkTimeWindow(grant, currentEpochSeconds, 86400L)
    if (getStringField(child, "iss") != getStringField(grant, "receiver_id") ||
      getStringField(child, "aud") != getStringField(grant, "receiver_id")
    ) {
      throw IllegalArgumentException("Failed requirement.")
    }
    // Ties the child to this parent by grant id and by the URL-safe unpadded SHA-256 of the exact
    // parent token text.
    if (getStringField(child, "parent_grant_id") != getStringField(grant, "grant_id")) {
      throw IllegalArgumentException("Failed requirement.")
    }
    val parentDigest = Base64.getUrlEncoder().withoutPadding().encodeToString(
      MessageDigest.getInstance("SHA-256").digest(parentGrantToken.toByteArray(Charsets.UTF_8))
    )
    if (getStringField(child, "parent_sha256") != parentDigest) {
      throw IllegalArgumentException("Failed requirement.")
    }
    // Compares JSON elements directly, so both the value and its JSON type must match.
    for (key in listOf("account_id", "computer_device_id", "receiver_id", "root_epoch")) {
      if (child.get(key) != grant.get(key)) {
        throw IllegalArgumentException("Failed requirement.")
      }
    }
    // The child's lifetime must lie inside the parent's: issued no earlier and expiring no later.
    if (getLongField(child, "iat") < getLongField(grant, "iat") || getLongField(child, "exp") > getLongField(grant, "exp")) {
      throw IllegalArgumentException("Failed requirement.")
    }
    TokenVerifier.validateScopesAndLimits(child)
    // The child grant may only narrow the parent's scopes and limits.
    if (!grant.get("scopes").asJsonArray.toSet().containsAll(child.get("scopes").asJsonArray.toSet())) {
      throw IllegalArgumentException("Failed requirement.")
    }
    // Each limit key is checked separately; a child value equal to the parent's is allowed.
    for (key in TokenVerifier.limitKeys) {
      if (getLongField(child.get("limits").asJsonObject, key) > getLongField(grant.get("limits").asJsonObject, key)) {
        throw IllegalArgumentException("Failed requirement.")
      }
    }
    decodeUrlSafeBase64(getStringField(child, "pair_salt"), 32)
    decodeUrlSafeBase64(getStringField(child, "phone_key_thumbprint"), 32)
    // The child must name this pairing and carry the hash of this phone's current public key, so
    // it was issued for this device.
    if (getStringField(child, "pair_id") != this.getPairId() ||
      getStringField(child, "phone_key_thumbprint") != hash(decodeUrlSafeBase64(this.keySigner.currentKey().publicKey, null))
    ) {
      throw IllegalArgumentException("Failed requirement.")
    }
    // The pair key is saved and persisted before the session request, because postWithChallenge
    // needs it for the session proof.
    this.pairKey = decodeUrlSafeBase64(getStringField(credentials, "pair_key"), 32)
    this.pairing.add("credentials", credentials)
    this.persistPairing()
    // A fresh 32-byte client nonce is sent with each session request and goes into the signed
    // transcript.
    val ba = ByteArray(32)
    SecureRandom().nextBytes(ba)
    val sessionReply = this.postWithChallenge(
      "/sessions",
      jsonOf(
        "child_grant" to childGrantToken,
        "client_nonce" to encodeUrlSafeBase64(ba)
      ),
      session = true
    )
    // The session id in the reply must equal the one announced in the challenge, which also
    // supplies the salt.
    val newSessionId = getStringField(sessionReply.first, "session_id")
    if (newSessionId != getStringField(sessionReply.second, "session_id")) {
      throw IllegalArgumentException("Failed requirement.")
    }
    val newSessionExpiry = getLongField(sessionReply.first, "expires")
    // A session may not outlive the child grant that authorised it.
    if (newSessionExpiry > getLongField(child, "exp")) {
      throw IllegalArgumentException("Failed requirement.")
    }
    val sessionSalt = decodeUrlSafeBase64(
      getStringField(sessionReply.second, "session_salt"),
      32
    )
    // Both keys come from the same pair key and salt but use different labels, so request and
    // response MACs never share a key.
    val newRequestKey = deriveSignature(
      listOf("PAIMA-TRANSFER-REQ-V2", newSessionId),
      this.pairKey,
      sessionSalt
    )
    val newResponseKey = deriveSignature(
      listOf("PAIMA-TRANSFER-RESP-V2", newSessionId),
      this.pairKey,
      sessionSalt
    )
    // These session fields are set only after every check passes, so a failed attempt leaves the
    // previous values in place.
    this.requestKey = newRequestKey
    this.responseKey = newResponseKey
    this.sessionId = newSessionId
    this.sessionExpiry = newSessionExpiry
    this.childGrant = child
    this.persistPairing()
  }

  suspend fun sendSignedRequest(
    method: String,
    path: String,
    body: ByteArray,
    contentType: String
  ): Reply {
    // The lock covers only session setup and copying the keys; the network call runs unlocked, so
    // requests can overlap.
    val (session, signKey, verifyKey) = this.requestMutex.withLock {
      this.establishSession()
      Triple(this.sessionId, this.requestKey, this.responseKey)
    }
    val requestId = UUID.randomUUID().toString()
    val time = currentEpochSeconds().toString()
    val bodyHash = hash(body)
    // The MAC binds session, a fresh request id, the time, method, full path, content type and
    // body hash, so changing any of them breaks it.
    val mac = signStringList(
      signKey,
      listOf(
        REQUEST_CONTEXT,
        session,
        requestId,
        time,
        method,
        "$TRANSFER_PREFIX$path",
        contentType,
        bodyHash
      )
    )
    val map = mapOf(
      "X-Transfer-Session" to session,
      "X-Transfer-Request" to requestId,
      "X-Transfer-Time" to time,
      "X-Transfer-Body" to bodyHash,
      "X-Transfer-Mac" to mac
    )
    val fullPath = "$TRANSFER_PREFIX$path"
    val responseStatus: Reply = withContext(Dispatchers.IO) {
      connection.sendRequest(method, fullPath, body, contentType, map)
    }
    // The expected response MAC uses the response key and the same session and request id, so a
    // response cannot be replayed for another request.
    val expectedMac = signStringList(
      verifyKey,
      listOf(
        RESPONSE_CONTEXT,
        session,
        requestId,
        responseStatus.status.toString(),
        responseStatus.contentType,
        hash(responseStatus.bytes)
      )
    )
    val receivedMac = responseStatus.mac
    // Compares in constant time and treats a missing MAC as a mismatch.
    if (receivedMac != null &&
      MessageDigest.isEqual(expectedMac.toByteArray(Charsets.UTF_8), receivedMac.toByteArray(Charsets.UTF_8))
    ) {
      // A verified non-200 reply is a real server rejection, reported as
      // SecurityRequestRejectedException carrying the server's error code.
      if (responseStatus.status != 200) {
        val code = TransferV2Client.errorCode(responseStatus)
        // Terminal errors keep the session; anything else forces a new one.
        if (!TERMINAL_ERROR_CODES.contains(code)) {
          this.clearSession(session)
        }
        throw SecurityRequestRejectedException(code)
      }
      return responseStatus
    }
    // Any response that fails the check drops the session; clearSession runs here outside
    // requestMutex, since it takes that lock itself.
    this.clearSession(session)
    // Only an unsigned 409 with SESSION_UNKNOWN counts as the computer having lost the session;
    // every other failure is reported as an identity error.
    if (
      responseStatus.mac == null &&
      responseStatus.status == 409 &&
      TransferV2Client.errorCode(responseStatus) == "SESSION_UNKNOWN"
    ) {
      throw NetworkStateException("电脑端会话已失效")
    }
    throw FailureException(TransferError.IDENTITY)
  }

  fun persistPairing() {
    // Stores under the host key when useKeystore is set, otherwise under a "pending:" key built
    // from the pair id.
    val str = if (this.useKeystore) TransferV2Client.hostKey(connection.host) else "pending:${this.getPairId()}"
    this.pairingStore.write(this.pairing, str)
  }

  /** Reads this host's stored pairing back, so grants saved by another client are used. */
  fun reloadPairing(context: Context) {
    // Reads only the host-key entry and returns quietly when nothing is stored; stored entries
    // overwrite same-named ones in memory.
    val stored = SecurePairingStore(context).read(TransferV2Client.hostKey(connection.host)) ?: return
    for ((key, value) in stored.entrySet()) this.pairing.add(key, value)
  }

  suspend fun requestReprint(photoNumber: String): String {
    // The pending record makes retries idempotent: until a result is confirmed, every call reuses
    // the same operation id.
    return this.pairingMutex.withLock {
      val jSONObject =
        this.pairing.getAsJsonObject("reprint_pending") ?: jsonOf(
          "operation_id" to UUID.randomUUID().toString(),
          "photo_number" to photoNumber
        ).also {
          this.pairing.add("reprint_pending", it)
          this.persistPairing()
        }
      // While an earlier reprint is unconfirmed, a different photo number is refused so the
      // pending operation is not lost.
      if (getStringField(
          jSONObject,
          "photo_number"
        ) != photoNumber
      ) {
        throw IllegalArgumentException("上次补打结果未确认，请先重试原编号")
      }
      val operationId = getStringField(jSONObject, "operation_id")
      // Checks for an existing result first and posts only when the computer reports
      // REPRINT_NOT_FOUND; that code is terminal, so the session survives the lookup.
      val responseStatus = try {
        requestRaw("GET", "/reprints/$operationId", ByteArray(0), "")
      } catch (e: SecurityRequestRejectedException) {
        if (e.code != "REPRINT_NOT_FOUND") {
          throw e
        }
        null
      }
      val reprint = responseStatus
        ?: this.requestRaw(
          "POST",
          "/reprints",
          toUtf8Bytes(jSONObject),
          "application/json"
        )
      val state = getStringField(
        reprint,
        "state"
      )
      // Any other state throws and keeps the pending record, so the next call checks the same
      // operation again.
      if (state != "QUEUED" && state != "RESOLVED") {
        throw IllegalArgumentException("补打结果待电脑人工核对，请勿重复提交")
      }
      this.pairing.remove("reprint_pending")
      this.persistPairing()
      if (state == "QUEUED") "补打已加入电脑队列，不代表已出纸" else "补打记录已在电脑核对结束"
    }
  }

  /**
   * Returns the response together with the challenge, because establishSession reads the session
   * id and salt from the challenge.
   */
  suspend fun postWithChallenge(
    path: String,
    body: o,
    code: String? = null,
    session: Boolean = false
  ): Pair<o, o> {
    val fullPath = "$TRANSFER_PREFIX$path"
    // The challenge binds the phone key, the full path and the body digest taken before any
    // session proofs are added.
    val bodyDigest = Base64.getUrlEncoder().withoutPadding().encodeToString(
      MessageDigest.getInstance("SHA-256").digest(toUtf8Bytes(body))
    )
    val challengeRequest = jsonOf(
      "phone_key" to this.keySigner.currentKey().publicKey,
      "path" to fullPath,
      "body_sha256" to bodyDigest
    )
    var challengePath = "/challenges"
    // With a pairing code, the challenge comes from the pairing's own endpoint; otherwise it names
    // the pair id and uses the session or general endpoint.
    if (code != null) {
      challengeRequest.addProperty(
        "code",
        code
      )
      challengePath = "/pairings/${this.getPairId()}/challenges"
    } else {
      challengeRequest.addProperty(
        "pair_id",
        this.getPairId()
      )
      if (session) {
        challengePath = "/sessions/challenges"
      }
    }
    val challenge = this.postTransfer(challengePath, challengeRequest)
    val now = currentEpochSeconds()
    // The challenge must not have expired and may not outlive the current parent grant.
    if (now >= getLongField(challenge, "expires") || getLongField(challenge, "expires") > getLongField(this.parentGrant, "exp")) {
      throw IllegalArgumentException("Failed requirement.")
    }
    if (session) {
      // The transcript binds both grant tokens, receiver, boot id, phone key, both nonces and the
      // session id and salt; it adds to the body a proof keyed with pairKey and a device
      // signature.
      val transcript = listOf(
        SESSION_CONTEXT,
        hash(getStringField(this.pairing, "parent").toByteArray(Charsets.UTF_8)),
        hash(getStringField(body, "child_grant").toByteArray(Charsets.UTF_8)),
        this.receiverId,
        getStringField(challenge, "process_boot_id"),
        hash(decodeUrlSafeBase64(this.keySigner.currentKey().publicKey, null)),
        getStringField(body, "client_nonce"),
        getStringField(challenge, "nonce"),
        getStringField(challenge, "session_id"),
        getStringField(challenge, "session_salt")
      )
      body.addProperty("pair_proof", signStringList(this.pairKey, transcript))
      body.addProperty("transcript_signature", this.keySigner.sign(transcript))
    }
    // The device proof covers the final body, including any session proofs.
    val signedBodyDigest = Base64.getUrlEncoder().withoutPadding().encodeToString(
      MessageDigest.getInstance("SHA-256").digest(toUtf8Bytes(body))
    )
    val deviceProof = this.keySigner.sign(
      listOf(
        DEVICE_CONTEXT,
        this.receiverId,
        getStringField(this.parentGrant, "grant_id"),
        this.getPairId(),
        getStringField(challenge, "process_boot_id"),
        "POST",
        fullPath,
        getStringField(challenge, "challenge_id"),
        getStringField(challenge, "nonce"),
        signedBodyDigest
      )
    )
    // The body is wrapped with the challenge id and device proof; the server's reply must be a 200
    // or postTransfer throws.
    val response = this.postTransfer(
      path,
      jsonOf(
        "challenge_id" to getStringField(challenge, "challenge_id"),
        "body" to body,
        "device_proof" to deviceProof
      )
    )
    if (session) {
      // The server proves it holds the pair key by echoing a transcript MAC equal to the phone's
      // own proof.
      if (!MessageDigest.isEqual(
          getStringField(response, "transcript_mac").toByteArray(Charsets.UTF_8),
          getStringField(body, "pair_proof").toByteArray(Charsets.UTF_8)
        )
      ) {
        throw IllegalArgumentException("SESSION_RESPONSE_INVALID")
      }
    }
    return Pair(response, challenge)
  }

  /**
   * Sends a POST without session headers or a response MAC; any non-200 becomes a
   * SecurityRequestRejectedException with the server's code.
   */
  suspend fun postTransfer(path: String, body: o): o {
    val responseStatus = this.connection.sendRequest(
      "POST",
      "$TRANSFER_PREFIX$path",
      toUtf8Bytes(body)
    )
    if (responseStatus.status != 200) {
      throw SecurityRequestRejectedException(TransferV2Client.errorCode(responseStatus))
    }
    return parseJson(responseStatus.bytes, false)
  }

  /**
   * Sends a session-signed POST whose body is an empty JSON object.
   */
  suspend fun sendHeartbeat() {
    this.requestRaw(
      "POST",
      "/heartbeat",
      toUtf8Bytes(jsonOf()),
      "application/json"
    )
  }

  /**
   * Parses the verified response body as JSON; with the defaults, the signed content type and the
   * body are empty.
   */
  suspend fun requestRaw(method: String, path: String, body: ByteArray = ByteArray(0), contentType: String = ""): o {
    return parseJson(this.sendSignedRequest(method, path, body, contentType).bytes, false)
  }

  /**
   * Refreshes the session first, so the scopes come from the current child grant; returns false
   * when there is no grant or no scopes array.
   */
  suspend fun hasScope(scope: String): Boolean {
    this.refreshAndEstablish()
    val jSONObject =
      this.childGrant ?: return false
    val scopes = jSONObject["scopes"] as k? ?: return false
    val iterator = scopes.iterator()
    // Starts true and stays true only if the loop stops on a matching entry; running out of
    // entries sets it false.
    var found = true
    while (true) {
      if (iterator.hasNext()) {
        val next = iterator.next()
        val str = (next as l_2).asString
        if (str == scope) {
          break
        }
      } else {
        found = false
        break
      }
    }
    return found
  }

  /**
   * Fetches the computer's current authority unsigned, verifies its grant against the bundle it
   * ships, and accepts it only if identity is unchanged and no counter went backwards.
   */
  suspend fun refreshAuthority() {
    val responseStatus = this.connection.sendRequest(
      "GET",
      "/api/v2/transfer/authority"
    )
    if (responseStatus.status != 200) {
      throw IllegalArgumentException("AUTHORITY_UNAVAILABLE")
    }
    val jSONObject = parseJson(responseStatus.bytes, false)
    val keyBundle = getStringField(
      jSONObject,
      "key_bundle"
    )
    val trustFloor = TransferV2Client.verifyTrustedKeys(
      this.context,
      keyBundle,
      currentEpochSeconds()
    )
    val grantToken = getStringField(
      jSONObject,
      "grant"
    )
    val grant = TokenVerifier.verifyOfflineReceiverToken(
      grantToken,
      trustFloor.get("keys").asJsonObject,
      currentEpochSeconds()
    )
    for (key in listOf(
      "account_id",
      "computer_device_id",
      "receiver_id",
      "delegate_public_key",
      "tls_spki_sha256",
      "quota_bucket_id"
    )) {
      // These identity fields must match the current parent exactly, JSON type included.
      if (grant.get(key) != this.parentGrant.get(key)) {
        throw IllegalArgumentException("AUTHORITY_IDENTITY_CHANGED")
      }
    }
    for (key in listOf(
      "root_epoch",
      "quota_generation",
      "server_revocation_generation"
    )) {
      // Equal counters pass; only a decrease is rejected as a rollback.
      if (getLongField(
          grant,
          key
        ) < getLongField(this.parentGrant, key)
      ) {
        throw IllegalArgumentException("AUTHORITY_ROLLBACK")
      }
    }
    // A new auth context is allowed only together with a higher root epoch and an unchanged
    // revocation generation, e.g. root epoch 3 to 4 with the same generation passes.
    if (grant.get("auth_context_id") != this.parentGrant.get("auth_context_id") && (getLongField(
        grant,
        "root_epoch"
      ) <= getLongField(this.parentGrant, "root_epoch") || grant.get("server_revocation_generation") != this.parentGrant.get(
        "server_revocation_generation"
      ))
    ) {
      throw IllegalArgumentException("AUTHORITY_IDENTITY_CHANGED")
    }
    if (getStringField(
        grant,
        "tls_spki_sha256"
      ) != getStringField(
        this.pairing,
        "pin"
      )
    ) {
      throw IllegalArgumentException("Failed requirement.")
    }
    // Bundle and parent token are written before the grant replaces parentGrant, then all of it is
    // persisted together.
    this.pairing.addProperty("bundle", keyBundle)
    this.pairing.addProperty("parent", grantToken)
    this.parentGrant = grant
    this.persistPairing()
  }

  companion object {
    private const val TRANSFER_PREFIX = "/api/v2/transfer"
    private const val REQUEST_CONTEXT = "PAIMA-TRANSFER-REQUEST-V2"
    private const val RESPONSE_CONTEXT = "PAIMA-TRANSFER-RESPONSE-V2"
    private const val SESSION_CONTEXT = "PAIMA-TRANSFER-SESSION-V2"
    private const val DEVICE_CONTEXT = "PAIMA-TRANSFER-DEVICE-V2"

    /** True when ip lies in the subnet of one of the active network's IPv4 addresses. */
    fun isIpInCurrentNetwork(context: android.content.Context, ip: String): Boolean = try {
      val cm = context.getSystemService(android.net.ConnectivityManager::class.java)
      val target = java.net.InetAddress.getByName(ip).address
      cm?.getLinkProperties(cm.activeNetwork)?.linkAddresses.orEmpty().any { link ->
        val own = link.address.address
        own.size == 4 && target.size == 4 && link.prefixLength in 1..32 && run {
          val mask = (-1L shl (32 - link.prefixLength)).toInt()
          (java.nio.ByteBuffer.wrap(own).int and mask) == (java.nio.ByteBuffer.wrap(target).int and mask)
        }
      }
    } catch (e: Exception) {
      false
    }

    /**
     * Rejection codes after which sendSignedRequest keeps the session; any other code clears it.
     */
    val TERMINAL_ERROR_CODES = setOf(
      "TEMPLATE_CHANGED",
      "TEMPLATE_UNAVAILABLE",
      "TEMPLATE_INVALID",
      "TEMPLATE_NOT_FOUND",
      "TRANSFER_NOT_FOUND",
      "REPRINT_NOT_FOUND",
      "ALREADY_DELIVERED"
    )

    val sessions = ConcurrentHashMap<String, PhoneTransferClient>()

    val lock = Any()

    /**
     * Each call makes a new random operation id, so two bodies never share one.
     */
    fun newOperationBody(): o {
      return jsonOf("operation_id" to UUID.randomUUID().toString())
    }

    /**
     * Truncates to whole seconds, matching the second-based expiry and time fields compared
     * against it.
     */
    fun currentEpochSeconds(): Long {
      return System.currentTimeMillis() / 1000
    }
  }
}
