package app.network

import android.content.Context
import androidx.lifecycle.g1_2
import com.example.paimalink.api.DeviceApiService
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.util.FileLogger
import com.google.gson.i
import java.util.concurrent.TimeUnit
import k7.p0_2
import p6.y_2
import app.transfer3.l0_2

object NetworkHolder {

    @Volatile
    var appContext: Context? = null

    /**
     * Volatile so fallback state written during one lookup is seen by lookups on other threads.
     */
    @Volatile
    var ipFallbackActive: Boolean = false

    @Volatile
    var ipFallbackSince: Long = 0L

    /**
     * Each accessor forces its lazy holder and casts the value to the expected type.
     */
    fun gson(): i = gson.value as i

    fun deviceApi(): DeviceApiService = deviceApi.value as DeviceApiService

    fun galleryApi(): GalleryApiService = galleryApi.value as GalleryApiService

    val gson = l0_2.L(ServiceFactory(0))

    fun createRetrofit(baseUrl: String): p0_2 {
        val normalized = baseUrl.trim()
            .removeSuffix("/")
            .let { url ->
                when {
                    url.startsWith("http://") -> url
                    url.startsWith("https://") -> url
                    else -> "http://$url"
                }
            }
            .let { url ->
                if (":18888" !in url.substringAfter("://")) "$url:18888" else url
            }
            .let { "$it/" }
        FileLogger.i("RetrofitClient", "创建局域网电脑端 Retrofit，baseUrl: $normalized")
        // Builds a separate client from the shared client's builder, with three 3-second timeouts
        // for these calls.
        val client = y_2((okHttpClient.value as y_2).a().apply {
            b(3, TimeUnit.SECONDS)
            d(3, TimeUnit.SECONDS)
            e(3, TimeUnit.SECONDS)
        })
        val builder = g1_2(4)
        builder.f(normalized)
        builder.d = client
        builder.d(l7.a_2(gson()))
        return builder.g()
    }

    val lazyInstance11 = l0_2.L(ServiceFactory(11))
    val lazyInstance12 = l0_2.L(ServiceFactory(12))

    val okHttpClient = l0_2.L(ServiceFactory(13))

    val lazyInstance14 = l0_2.L(ServiceFactory(14))

    val lazyInstance1 = l0_2.L(ServiceFactory(1))

    val lazyInstance2 = l0_2.L(ServiceFactory(2))

    val deviceApi = l0_2.L(ServiceFactory(3))

    val lazyInstance4 = l0_2.L(ServiceFactory(4))

    val lazyInstance5 = l0_2.L(ServiceFactory(5))

    init {
        l0_2.L(ServiceFactory(6))
    }

    val lazyInstance7 = l0_2.L(ServiceFactory(7))

    val lazyInstance8 = l0_2.L(ServiceFactory(8))

    val lazyInstance9 = l0_2.L(ServiceFactory(9))

    val galleryApi = l0_2.L(ServiceFactory(10))
}
