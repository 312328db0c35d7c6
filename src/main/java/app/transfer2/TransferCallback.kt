/*
 * Adapts OkHttp and Retrofit callbacks to a CancellableContinuation. For OkHttp, the response is
 * turned into a Reply or a failure; for Retrofit, kind chooses whether to unwrap the body or pass
 * on the whole response.
 */
package app.transfer2

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import retrofit2.Invocation
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class TransferCallback(
    private val continuation: CancellableContinuation<Any?>,
    private val kind: Int,
) : Callback, retrofit2.Callback<Any?> {
    override fun onResponse(call: Call, response: Response) {
        // runCatching turns any thrown check into a failed resumption, and use closes the response
        // either way.
        continuation.resumeWith(
            runCatching {
                response.use { current ->
                    if (current.code in 300..399) throw IllegalArgumentException("REDIRECT_FORBIDDEN")
                    // A missing Content-Encoding header is treated as identity.
                    if ((current.headers["Content-Encoding"] ?: "identity") != "identity") {
                        throw IllegalArgumentException("ENCODING_FORBIDDEN")
                    }
                    val source = current.body?.source() ?: throw IllegalStateException("RESPONSE_EMPTY")
                    // request returns true only if more than MAX_RESPONSE bytes can be buffered. A
                    // body of exactly 131,072 bytes passes, while one of 131,073 bytes is
                    // rejected.
                    if (source.request(MAX_RESPONSE + 1L)) throw IllegalArgumentException("RESPONSE_TOO_LARGE")
                    Reply(
                        status = current.code,
                        contentType = current.headers["Content-Type"].orEmpty(),
                        bytes = source.readByteArray(),
                        mac = current.headers["X-Transfer-Response-Mac"],
                    )
                }
            },
        )
    }

    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    /**
     * In BODY mode a 2xx response with a null body fails, naming the interface method taken from
     * the Invocation tag, and a non-2xx response fails with HttpException. Any other kind resumes
     * with the raw Response.
     */
    override fun onResponse(call: retrofit2.Call<Any?>, response: retrofit2.Response<Any?>) = when (kind) {
        BODY -> {
            if (response.isSuccessful) {
                val body = response.body()
                if (body == null) {
                    val method = call.request().tag(Invocation::class.java)!!.method()
                    continuation.resumeWithException(
                        KotlinNullPointerException(
                            "Response from ${method.declaringClass.name}.${method.name} was null but response body type was declared as non-null",
                        ),
                    )
                } else {
                    continuation.resume(body)
                }
            } else {
                continuation.resumeWithException(retrofit2.HttpException(response))
            }
        }
        else -> continuation.resume(response)
    }

    override fun onFailure(call: retrofit2.Call<Any?>, t: Throwable) = when (kind) {
        BODY -> continuation.resumeWithException(t)
        else -> continuation.resumeWithException(t)
    }

    private companion object {
        const val BODY = 1
        const val MAX_RESPONSE = 131_072L
    }
}
