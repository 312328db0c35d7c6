/*
 * Keeps this phone's binding in private SharedPreferences, with the access token sealed by AES/GCM
 * under the keystore key, and exposes the credential, token validity and pending-claim flag as
 * StateFlows. Claim confirmation, recovery and refresh responses all end in saveCredentials, which
 * writes the credential, the sealed token and its expiry and drops the pending-claim record in one
 * commit. A generation counter, bumped by clearCredentials, lets refreshPhoneToken and
 * clearPendingClaim refuse to write over state that changed while they were running. Most writes
 * go through commitOrRestore, which rolls back on a failed commit and resyncs the pending-claim
 * flag.
 */
package app.camera3

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.camera.cache.CredentialsRecoverRequest
import app.camera.cache.PhoneBindingChallengeRequest
import app.camera.cache.PhoneBindingConfirmRequest
import app.camera.cache.PhoneCredential
import app.camera.cache.PhoneTokenRefreshRequest
import app.network.NetworkHolder
import app.photo.util.DataSuccess
import app.photo.util.ParseError
import app.photo.util.ParseResult
import app.photo.util.PhoneKeyBinding
import com.example.paimalink.api.BindingApiService
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import stubs.SubscriptionSource

/**
 * 手机绑定管理器
 */
class BindingManager(internal val context: Context) {

    internal val preferences = context.getSharedPreferences(STORAGE_FILE_NAME, Context.MODE_PRIVATE)
    private val keyManager = androidx.appcompat.widget.KeystoreKeyManager(context)
    internal val clientInfoProvider = PhoneKeyBinding()
    internal val operationMutex = Mutex()
    internal val refreshMutex = Mutex()
    /**
     * Bumped only by clearCredentials; refreshPhoneToken and clearPendingClaim compare it with the
     * value their caller captured and write only when it is unchanged, so work started before a
     * clear cannot bring old state back.
     */
    internal val generation = AtomicLong(0)
    internal val apiService: BindingApiService = NetworkHolder.bindingApiService
    /**
     * Set by refresh from the stored JSON and by saveCredentials; null after clearCredentials.
     */
    private val credentialState = MutableStateFlow<PhoneCredential?>(null)
    val credentialStateView = credentialState.asStateFlow()
    /**
     * Becomes true after saveCredentials, or in refresh when an unexpired token still decrypts;
     * getValidAccessToken returns nothing while it is false.
     */
    internal val accessValidState = MutableStateFlow(false)
    val accessValidStateView = accessValidState.asStateFlow()
    /**
     * Mirrors whether the pending-claim operation key exists; it is set in init and after every
     * commitOrRestore.
     */
    private val pendingClaimState = MutableStateFlow(false)
    val pendingClaimStateView = pendingClaimState.asStateFlow()
    /** The subscription ("Pro") state, from the subscription source. */
    val subscription = SubscriptionSource

    init {
        // 检测到旧版字段时清除全部数据，等待重新扫码绑定；无法解析的绑定状态同样被丢弃。
        val stored = preferences.getString(KEY_PHONE_V2_BINDING, null)
        // A missing v2 binding alongside either legacy key wipes the whole file; a stored binding
        // that throws or parses to null goes through clearCredentials, which also bumps the
        // generation.
        when {
            stored == null -> {
                if (preferences.contains(KEY_USER_PHONE_BINDING) ||
                    preferences.contains(KEY_LEGACY_ACCESS_KEY)
                ) {
                    preferences.edit().clear().apply()
                    FileLogger.w(TAG, "Legacy phone credential removed; rebind required")
                }
            }

            else -> try {
                Gson().fromJson(stored, PhoneCredential::class.java)
                    ?: throw IllegalStateException()
            } catch (e: Exception) {
                FileLogger.w(TAG, "Discarding incompatible or invalid binding state")
                clearCredentials()
            }
        }
        // Read after any wipe above, so a cleared file starts with the flag false.
        pendingClaimState.value = preferences.contains(KEY_PHONE_V2_PENDING_CLAIM_OPERATION)
        // The lambda calls back into this instance on each use, so the network layer always sees
        // the current token or null.
        NetworkHolder.phoneAccessToken = { getValidAccessToken() }
    }

    /**
     * Returns DataSuccess on success, otherwise ParseError. Here 404 means nothing left to recover,
     * and 503 means keep the record and retry.
     */
    suspend fun recoverPendingClaim(expectedGeneration: Long): ParseResult<*> {
        // A claim can only be recovered when both the session and the operation ID were saved by
        // getOrCreateClaimOperation; if either is missing, the 404 means there is nothing to
        // recover.
        val sessionId = preferences.getString(KEY_PHONE_V2_PENDING_CLAIM_SESSION, null)
            ?: return ParseError("没有待恢复的绑定", 404)
        val operationId = preferences.getString(KEY_PHONE_V2_PENDING_CLAIM_OPERATION, null)
            ?: return ParseError("没有待恢复的绑定", 404)
        try {
            val keyInfo = clientInfoProvider.snapshot()
            val challenge = apiService.challenge(
                PhoneBindingChallengeRequest("recover", sessionId, operationId, keyInfo.keyId, keyInfo.publicKey, "")
            )
            val challengeBody = challenge.body()
            if (challengeBody != null) {
                // The server's nonce is signed with this phone's key, and the challenge ID is
                // passed back with the signature.
                val (challengeId, signature) = answerChallenge(challengeBody)
                val recovery = apiService.recover(operationId, CredentialsRecoverRequest(sessionId, challengeId, keyInfo.deviceId, signature))
                // saveCredentials also removes the pending-claim keys, so a successful recovery
                // ends the claim.
                recovery.body()?.let { return DataSuccess(saveCredentials(it)) }
                val recoveryStatus = recovery.code()
                val recoveryError = parseErrorCode(recovery.errorBody()?.string())
                // If clearPendingClaim's check fails here because the generation or the operation
                // changed, its IllegalStateException is caught below and the caller gets the 503
                // "not confirmed" result instead.
                if (recoveryStatus == 401 &&
                    (recoveryError == "PHONE_BINDING_REVOKED" || recoveryError == "PHONE_REFRESH_TOKEN_INVALID_OR_EXPIRED")
                ) {
                    clearPendingClaim(operationId, expectedGeneration)
                    return ParseError("上次绑定已失效，请重新扫码", 404)
                }
                // Only the recovery-operation key is dropped, with a plain commit; a failed commit
                // throws from check and also ends in the 503 below.
                if (recoveryStatus == 409 && recoveryError == "PHONE_RECOVERY_GENERATION_ADVANCED") {
                    check(preferences.edit().remove(KEY_PHONE_V2_RECOVERY_OPERATION).commit())
                }
                // A recovery 404 becomes 503 so the caller keeps the record and retries rather
                // than treating it as nothing to recover; for example 404 gives 503 and 500 stays
                // 500.
                return ParseError("绑定恢复未完成，请稍后重试", if (recoveryStatus == 404) 503 else recoveryStatus)
            }
            // A challenge with no body is handled as an error response, and its error code picks
            // the outcome.
            val status = challenge.code()
            val errorCode = parseErrorCode(challenge.errorBody()?.string())
            if (status == 404 &&
                errorCode in setOf("PHONE_RECOVERY_CONTEXT_INVALID", "PHONE_QR_CLAIMED_BY_OTHER_OPERATION")
            ) {
                clearPendingClaim(operationId, expectedGeneration)
                return ParseError(
                    if (errorCode == "PHONE_QR_CLAIMED_BY_OTHER_OPERATION") {
                        "二维码已被其他操作使用，请在电脑端重新生成后扫码"
                    } else {
                        "尚未完成云端绑定，请重新扫描二维码"
                    },
                    404
                )
            }
            if (status == 401 &&
                (errorCode == "PHONE_BINDING_REVOKED" || errorCode == "PHONE_REFRESH_TOKEN_INVALID_OR_EXPIRED")
            ) {
                clearPendingClaim(operationId, expectedGeneration)
                return ParseError("上次绑定已失效，请重新扫码；旧设备额度可在电脑端解绑释放", 404)
            }
            // The record is kept, because the claim can still finish with the original code.
            if (status == 409 && errorCode == "PHONE_CLAIM_NOT_COMMITTED") {
                return ParseError("上次绑定尚未提交，请使用原二维码继续", 409)
            }
            return ParseError("暂时无法恢复绑定，请稍后重试", if (status == 404) 503 else status)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "Phone binding recovery pending")
        }
        return ParseError("绑定结果尚未确认，联网后可继续恢复", 503)
    }

    /** Renews the access token with the refresh token; returns the new token, or null. */
    suspend fun refreshPhoneToken(): String? {
        // Captured before the network call, so a clear that happens during the request stops the
        // response from being saved.
        val expectedGeneration = generation.get()
        val credential = credentialState.value ?: return null
        try {
            val response = apiService.refreshToken(PhoneTokenRefreshRequest(credential.bindingId, credential.deviceId, credential.refreshToken))
            // An error status is thrown with the parsed error code as its message, caught below
            // and turned into null; the stored credentials are left untouched.
            if (!response.isSuccessful) {
                throw IllegalStateException(parseErrorCode(response.errorBody()?.string()))
            }
            val body = response.body()
            if (body != null) {
                // Locks the same monitor as the @Synchronized methods, so the generation check and
                // the save cannot interleave with clearCredentials.
                synchronized(this) {
                    if (generation.get() == expectedGeneration) {
                        saveCredentials(body)
                        return decryptAccessToken()
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "Phone token refresh failed", e)
        }
        return null
    }

    /** 从错误响应体中读取 error.code；格式不符时返回 null。 */
    internal fun parseErrorCode(body: String?): String? {
        // Expects {"error":{"code":…}}; for example {"error":{"code":"PHONE_BINDING_REVOKED"}}
        // gives "PHONE_BINDING_REVOKED", while a non-object "error" throws inside the try and
        // gives null.
        if (body != null) {
            try {
                val error = JsonParser.parseString(body).asJsonObject.get("error")
                if (error != null) {
                    val code = error.asJsonObject.get("code")
                    if (code != null) {
                        return code.asString
                    }
                }
            } catch (e: Exception) {
                // 非 JSON 或结构不符时视为没有错误码
            }
        }
        return null
    }

    @Synchronized
    fun clearCredentials() {
        // The generation is bumped before anything is erased, so a refresh or pending-claim
        // cleanup already in flight finds a changed value and does not write.
        generation.incrementAndGet()
        credentialState.value = null
        accessValidState.value = false
        // clear() also removes the pending-claim and recovery records; a failed commit restores
        // the old values, and check then throws.
        check(preferences.edit().clear().commitOrRestore()) { "无法清除手机凭据" }
    }

    @Synchronized
    fun clearPendingClaim(operationId: String, expectedGeneration: Long) {
        // 锁内执行提交，保留一个明确代际边界，避免旧清理请求覆盖新的恢复记录。
        check(generation.get() == expectedGeneration && preferences.getString(KEY_PHONE_V2_PENDING_CLAIM_OPERATION, null) == operationId)
        check(preferences.edit()
            .remove(KEY_PHONE_V2_PENDING_CLAIM_SESSION)
            .remove(KEY_PHONE_V2_PENDING_CLAIM_OPERATION)
            .remove(KEY_PHONE_V2_RECOVERY_SCOPE)
            .remove(KEY_PHONE_V2_RECOVERY_OPERATION)
            .commitOrRestore()) { "无法清除已失效的绑定记录" }
    }

    /**
     * The snapshot is taken before commit, so it holds the values from before this editor's
     * changes.
     */
    private fun SharedPreferences.Editor.commitOrRestore(): Boolean {
        val previous = preferences.all.toMap()
        if (commit()) {
            pendingClaimState.value = preferences.contains(KEY_PHONE_V2_PENDING_CLAIM_OPERATION)
            return true
        }
        // 失败时恢复调用前快照。
        preferences.edit().clear().apply {
            // Only String, Long, Int, Boolean and Float values are put back, and other types are
            // dropped; the result of the restoring commit is not checked, and false is returned
            // either way so callers' check throws.
            previous.forEach { (key, value) ->
                when (value) {
                    is String -> putString(key, value)
                    is Long -> putLong(key, value)
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Float -> putFloat(key, value)
                }
            }
        }.commit()
        pendingClaimState.value = preferences.contains(KEY_PHONE_V2_PENDING_CLAIM_OPERATION)
        return false
    }

    /**
     * The stored form is Base64 (NO_WRAP) of a 12-byte IV followed by the GCM ciphertext and its
     * 128-bit tag, which is the layout saveCredentials writes.
     */
    internal fun decryptAccessToken(): String? {
        preferences.getString(KEY_ACCESS_TOKEN, null)?.let { encryptedToken ->
            if (encryptedToken.isEmpty()) {
                FileLogger.w(KEY_MANAGER_TAG, "Cannot decrypt empty string")
                return null
            }
            return try {
                val key = keyManager.secretKey()
                if (key == null) {
                    FileLogger.e(KEY_MANAGER_TAG, "Secret key not available for decryption")
                    return null
                }
                val data = Base64.decode(encryptedToken, Base64.NO_WRAP)
                // Input shorter than the IV is rejected; any other failure, such as a wrong key or
                // a tag mismatch, is caught and returns null.
                if (data.size < 12) {
                    FileLogger.e(KEY_MANAGER_TAG, "Encrypted data too short: ${data.size} bytes")
                    return null
                }
                // 前 12 字节为 GCM IV，其余为密文
                val iv = data.sliceArray(0 until 12)
                val cipherText = data.sliceArray(12 until data.size)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                val plain = String(cipher.doFinal(cipherText), Charsets.UTF_8)
                FileLogger.i(KEY_MANAGER_TAG, "Data decrypted successfully (length: ${plain.length})")
                plain
            } catch (e: Exception) {
                FileLogger.e(KEY_MANAGER_TAG, "Decryption failed: ${e.message}", e)
                null
            }
        }
        return null
    }

    /** Returns the decrypted access token only while it is marked valid and not expired. */
    fun getValidAccessToken(): String? {
        // A missing expiry reads as 0 and counts as expired; the check is <=, so a token expiring
        // at exactly the current millisecond is already refused.
        val expires = preferences.getLong(KEY_ACCESS_TOKEN_EXPIRES_AT, 0L)
        if (!accessValidState.value || expires <= System.currentTimeMillis()) {
            return null
        }
        return decryptAccessToken()
    }

    @Synchronized
    fun onBindingRejected(rejectedToken: String?) {
        // 多个请求可能同时收到 401；只有 401 对应的 token 仍是当前会话时才清理，
        // 避免刷新后的新绑定被旧请求的失败响应误删。
        if (rejectedToken == null || decryptAccessToken() != rejectedToken) return
        FileLogger.w(TAG, "Phone binding rejected by server; clearing credentials")
        // clearCredentials also bumps the generation, so a refresh that started earlier will not
        // re-save its result.
        clearCredentials()
    }

    /**
     * 同一会话复用已保存的操作 ID，否则生成新的操作 ID 并持久化。
     */
    @Synchronized
    fun getOrCreateClaimOperation(activatedOperationId: String?): String {
        // The session key stores the activatedOperationId from the last call; the saved operation
        // ID is reused only when that value matches and the operation is not blank, and otherwise
        // both are replaced with a new UUID.
        val sessionId = preferences.getString(KEY_PHONE_V2_PENDING_CLAIM_SESSION, null)
        val existing = preferences.getString(KEY_PHONE_V2_PENDING_CLAIM_OPERATION, null)
        if (
            sessionId == activatedOperationId &&
            existing != null &&
            !existing.isNullOrBlank()
        ) {
            return existing
        }
        val next = UUID.randomUUID().toString()
        // commitOrRestore then sets pendingClaimState to true, because the operation key now
        // exists.
        check(preferences.edit()
            .putString(KEY_PHONE_V2_PENDING_CLAIM_SESSION, activatedOperationId)
            .putString(KEY_PHONE_V2_PENDING_CLAIM_OPERATION, next)
            .commitOrRestore()) { "无法保存手机请求幂等标识" }
        return next
    }

    /** Loads the stored binding at start: a live token marks it valid, else it is renewed; a pending claim is recovered. */
    suspend fun refresh(context: Context) {
        val stored = preferences.getString(KEY_PHONE_V2_BINDING, null)
        // Invalid JSON was already discarded in init, so what remains here should parse.
        credentialState.value = stored?.let { Gson().fromJson(it, PhoneCredential::class.java) }
        if (credentialState.value == null) {
            // With no credential, only a pending claim leads to further work, which is passed to
            // PhoneBindingTask with 1.
            if (pendingClaimState.value) PhoneBindingTask(1, this).execute()
            return
        }
        // The stored token is accepted only if it is unexpired and still decrypts; otherwise a
        // refresh runs under refreshMutex, so concurrent callers do not send several refreshes at
        // once.
        if (preferences.getLong(KEY_ACCESS_TOKEN_EXPIRES_AT, 0L) > System.currentTimeMillis() && decryptAccessToken() != null) {
            accessValidState.value = true
        } else {
            refreshMutex.withLock { refreshPhoneToken() }
        }
    }

    /** Claims the binding the scanned code offers and confirms it with this phone's key. */
    suspend fun confirmBinding(code: String): ParseResult<*> = PhoneClaimCoroutine(this, code).run()

    /** Unbinds this phone on the server and clears its credentials. */
    suspend fun unbind(): ParseResult<Unit> = PhoneBindingTask(2, this).execute() as ParseResult<Unit>

    /** Answers a challenge ({challenge_id, nonce}) with this phone's key: its id and the signature. */
    private fun answerChallenge(challengeBody: Any): Pair<String, String> {
        // The body is read through a Gson tree; a missing challenge_id or nonce throws, and the
        // nonce is signed as UTF-8 bytes.
        val challenge = Gson().toJsonTree(challengeBody).asJsonObject
        return challenge.get("challenge_id").asString to
            clientInfoProvider.sign(challenge.get("nonce").asString.toByteArray(Charsets.UTF_8))
    }

    /** Confirms a claim whose challenge the server answered; success keeps the credentials. */
    internal suspend fun completeClaim(sessionId: String, operationId: String, challengeBody: Any): ParseResult<*> {
        val (challengeId, signature) = answerChallenge(challengeBody)
        val confirm = apiService.confirmBinding(
            PhoneBindingConfirmRequest(sessionId, operationId, challengeId, clientInfoProvider.currentIdentity().deviceId, signature)
        )
        // Any non-null body counts as success; otherwise the HTTP code is returned with a message
        // chosen by the error code.
        confirm.body()?.let { return DataSuccess(saveCredentials(it)) }
        return ParseError(
            if (parseErrorCode(confirm.errorBody()?.string()) == "PHONE_QR_CLAIMED_BY_OTHER_OPERATION") {
                "二维码已被其他操作使用，请在电脑端重新生成后扫码"
            } else {
                "绑定未完成，请重新扫描二维码"
            },
            confirm.code()
        )
    }

    /**
     * Keeps what a confirm, recovery or refresh returned ({binding_id, account_name, access_token,
     * expires_in, refresh_token}): the credential in prefs, the access token encrypted. The pending
     * claim is done with.
     */
    @Synchronized
    private fun saveCredentials(body: Any): PhoneCredential {
        // binding_id, refresh_token, access_token and expires_in must be present or this throws;
        // account_name may be absent or JSON null.
        val json = Gson().toJsonTree(body).asJsonObject
        val credential = PhoneCredential(
            json.get("binding_id").asString,
            clientInfoProvider.currentIdentity().deviceId,
            json.get("refresh_token").asString,
            json.get("account_name")?.takeUnless { it.isJsonNull }?.asString
        )
        val key = keyManager.secretKey() ?: throw IllegalStateException("Secret key not available for encryption")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given, so the cipher creates one; it is read from cipher.iv and stored ahead of
        // the ciphertext, and decryptAccessToken expects it to be 12 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val sealed = cipher.iv + cipher.doFinal(json.get("access_token").asString.toByteArray(Charsets.UTF_8))
        check(preferences.edit()
            .putString(KEY_PHONE_V2_BINDING, Gson().toJson(credential))
            .putString(KEY_ACCESS_TOKEN, Base64.encodeToString(sealed, Base64.NO_WRAP))
            .putLong(KEY_ACCESS_TOKEN_EXPIRES_AT, System.currentTimeMillis() + json.get("expires_in").asLong * 1000)
            .remove(KEY_PHONE_V2_PENDING_CLAIM_SESSION)
            .remove(KEY_PHONE_V2_PENDING_CLAIM_OPERATION)
            .remove(KEY_PHONE_V2_RECOVERY_SCOPE)
            .remove(KEY_PHONE_V2_RECOVERY_OPERATION)
            .commitOrRestore()) { "无法保存手机凭据" }
        // The in-memory state changes only after the commit succeeds, because a failed commit
        // throws from check first.
        credentialState.value = credential
        accessValidState.value = true
        return credential
    }

    companion object lock {
        @Volatile
        private var instance: BindingManager? = null

        fun getInstance(context: Context): BindingManager =
            instance ?: synchronized(this) { instance ?: BindingManager(context.applicationContext).also { instance = it } }

        private const val TAG = "BindingManager"
        private const val KEY_MANAGER_TAG = "SecureKeyManager"
        private const val STORAGE_FILE_NAME = "binding_data"
        private const val KEY_PHONE_V2_BINDING = "phone_v2_binding"
        /**
         * These legacy keys are checked only in init, where finding either one without a v2
         * binding wipes the whole file.
         */
        private const val KEY_USER_PHONE_BINDING = "user_phone_binding"
        private const val KEY_LEGACY_ACCESS_KEY = "encrypted_access_key"
        private const val KEY_ACCESS_TOKEN = "phone_v2_access_token"
        private const val KEY_ACCESS_TOKEN_EXPIRES_AT = "phone_v2_access_expires_at"
        private const val KEY_PHONE_V2_PENDING_CLAIM_SESSION = "phone_v2_pending_claim_session"
        private const val KEY_PHONE_V2_PENDING_CLAIM_OPERATION = "phone_v2_pending_claim_operation"
        private const val KEY_PHONE_V2_RECOVERY_SCOPE = "phone_v2_recovery_scope"
        private const val KEY_PHONE_V2_RECOVERY_OPERATION = "phone_v2_recovery_operation"
    }
}
