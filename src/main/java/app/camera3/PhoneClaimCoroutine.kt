/*
 * Claims a phone binding from a scanned QR code while holding the manager's refreshMutex. It
 * refuses with 409 while access is still valid, then parses the QR payload. If preferences hold a
 * pending claim operation, it tries to recover that claim first, and starts a fresh challenge only
 * in two narrow recovery outcomes. A fresh claim gathers the identity and device info, gets an
 * operation id, sends a challenge and passes any returned body to completeClaim. Errors other than
 * cancellation also fall back to pending-claim recovery, using the generation captured at the
 * start.
 */
package app.camera3

import app.camera.cache.PhoneBindingChallengeRequest
import app.photo.util.DataSuccess
import app.photo.util.ParseError
import app.photo.util.ParseResult
import app.photo.util.PhoneBindingQrParser
import app.photo.util.PhotoUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal class PhoneClaimCoroutine(
    private val manager: BindingManager,
    private val qrCode: String
) {

    /**
     * The whole check-recover-challenge sequence runs under one lock, so no other holder of
     * refreshMutex can run between the access check and the claim.
     */
    suspend fun run(): ParseResult<*> = manager.refreshMutex.withLock {
            if (manager.accessValidState.value) {
                return@withLock ParseError("请先解绑当前手机", 409)
            }
            // The generation is captured once here. The 404 retry below needs it unchanged after
            // recovery: captured 5 and still 5 allows a new challenge, while 6 returns the 404 as
            // it is.
            val expectedGeneration = manager.generation.get()
            return@withLock try {
                // A malformed code throws here and lands in the generic catch, where the scanned
                // session id becomes null.
                val payload = PhoneBindingQrParser.parse(qrCode)
                val prefs = manager.preferences
                val hasPendingClaim = prefs.contains("phone_v2_pending_claim_operation")
                if (hasPendingClaim) {
                    // This is read before recovery runs, so the match uses the session stored when
                    // this claim began.
                    val restoredPendingSessionMatches =
                        prefs.getString("phone_v2_pending_claim_session", null) == payload.sessionId
                    when (val recovered = manager.recoverPendingClaim(expectedGeneration)) {
                        is DataSuccess -> {
                            // A successful recovery counts as success only for the scanned
                            // session; for any other session the user gets 409, meaning an earlier
                            // binding was restored but this code is still unbound.
                            if (restoredPendingSessionMatches) {
                                recovered
                            } else {
                                ParseError("已恢复上次确认的绑定，当前二维码尚未绑定；请先在设置中解绑再重试", 409)
                            }
                        }

                        else -> {
                            // Only a not-yet-submitted claim for the same session, or a stable 404
                            // with nothing pending, may fall through to a new challenge.
                            // Anything else returns the recovery result as it is.
                            val shouldRetryValidClaim =
                                recovered is ParseError &&
                                    (recovered.message == "上次绑定尚未提交，请使用原二维码继续" &&
                                        restoredPendingSessionMatches ||
                                        recovered.code == 404 &&
                                        !prefs.contains("phone_v2_pending_claim_operation") &&
                                        manager.generation.get() == expectedGeneration)
                            // Example: a 404 while the operation key still exists, or after the
                            // generation moved, returns here without contacting the server.
                            if (!shouldRetryValidClaim) return@withLock recovered
                            val identity = manager.clientInfoProvider.currentIdentity()
                            PhotoUtils.collectDeviceInfo(manager.context)
                            // The same operation id goes both into the challenge request and to
                            // completeClaim.
                            val operation = manager.getOrCreateClaimOperation(payload.sessionId)
                            val challenge = manager.apiService.challenge(
                                PhoneBindingChallengeRequest(
                                    purpose = "claim",
                                    sessionId = payload.sessionId,
                                    operationId = operation,
                                    deviceId = identity.deviceId,
                                    devicePublicKey = identity.publicKey,
                                    qrSecret = payload.secret
                                )
                            )
                            // A challenge that arrives is answered and the claim confirmed.
                            challenge.body()?.let { return@withLock manager.completeClaim(payload.sessionId, operation, it) }
                            // Without a challenge this ends in an error carrying the HTTP status of
                            // the challenge response.
                            ParseError(
                                "暂时无法开始绑定，请稍后重试",
                                challenge.code()
                            )
                        }
                    }
                } else {
                    val identity = manager.clientInfoProvider.currentIdentity()
                    PhotoUtils.collectDeviceInfo(manager.context)
                    val operation = manager.getOrCreateClaimOperation(payload.sessionId)
                    val challenge = manager.apiService.challenge(
                        PhoneBindingChallengeRequest(
                            purpose = "claim",
                            sessionId = payload.sessionId,
                            operationId = operation,
                            deviceId = identity.deviceId,
                            devicePublicKey = identity.publicKey,
                            qrSecret = payload.secret
                        )
                    )
                    // A challenge that arrives is answered and the claim confirmed.
                    challenge.body()?.let { return@withLock manager.completeClaim(payload.sessionId, operation, it) }
                    // An empty challenge body carries the response status, so a 503 reply gives a
                    // ParseError with code 503.
                    ParseError("暂时无法开始绑定，请稍后重试", challenge.code())
                }
            } catch (err: CancellationException) {
                // Rethrowing cancellation stops the Exception handler below from swallowing it and
                // starting recovery.
                throw err
            } catch (err: Exception) {
                val prefs = manager.preferences
                // The code is parsed again because payload is out of scope here; runCatching turns
                // a parse failure into null.
                val scannedSessionId = runCatching { PhoneBindingQrParser.parse(qrCode).sessionId }.getOrNull()
                // Example: a pending claim exists and the code failed to parse, so
                // scannedSessionId is null and a recovered binding is reported as 409 rather than
                // success.
                val pendingOtherSession = prefs.contains("phone_v2_pending_claim_operation") &&
                    (scannedSessionId == null ||
                        prefs.getString("phone_v2_pending_claim_session", null) != scannedSessionId)
                // Recovery results other than DataSuccess are returned unchanged as the claim's
                // result.
                when (val recovered = manager.recoverPendingClaim(expectedGeneration)) {
                    is DataSuccess -> if (pendingOtherSession) {
                        ParseError("已恢复上次确认的绑定，当前二维码尚未绑定；请先在设置中解绑再重试", 409)
                    } else {
                        recovered
                    }

                    else -> recovered
                }
            }
        }
}
