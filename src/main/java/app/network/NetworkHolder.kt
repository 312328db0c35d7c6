/*
 * Holds process-wide network state and lazily built shared services. Each lazy runs a
 * ServiceFactory chosen by index on first access, and the typed accessors cast its value; for
 * example, index 0 is cast to Gson and 13 to OkHttpClient. DnsFallbackResolver reads and writes
 * the volatile fallback fields from any thread. createRetrofit builds a Retrofit on the shared
 * client and Gson with 3-second timeouts.
 */
package app.network

import android.content.Context
import com.example.paimalink.api.BindingApiService
import com.example.paimalink.api.DeviceApiService
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.api.UpdateApiService
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkHolder {

    @Volatile
    var appContext: Context? = null

    @Volatile
    var ipFallbackActive: Boolean = false

    /**
     * Epoch milliseconds of the first failure in the current fallback episode; it is meaningful
     * only while ipFallbackActive is set.
     */
    @Volatile
    var ipFallbackSince: Long = 0L

    /**
     * 云端 API 的根地址（设置项）：系统属性 paimalink.api.base_url，缺省为 api.service.example。
     */
    @Volatile
    var apiBaseUrl: String = System.getProperty("paimalink.api.base_url") ?: "https://api.service.example/"

    /** The phone's valid access token, sent as Phone-Access-Token on cloud calls; BindingManager sets it. */
    @Volatile
    var phoneAccessToken: () -> String? = { null }

    fun createGson(): Gson = Gson()

    val apiService: UpdateApiService get() = lazyInstance4.value as UpdateApiService

    fun gson(): Gson = gson.value as Gson

    fun deviceApi(): DeviceApiService = deviceApi.value as DeviceApiService

    fun galleryApi(): GalleryApiService = galleryApi.value as GalleryApiService

    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses build a single Gson.
     */
    val gson = lazy(ServiceFactory(0))

    fun createRetrofit(baseUrl: String): Retrofit {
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
        // newBuilder reuses the shared client's connection pool and dispatcher, and only this
        // client gets the 3-second timeouts.
        val client = (okHttpClient.value as OkHttpClient).newBuilder().apply {
            connectTimeout(3, TimeUnit.SECONDS)
            readTimeout(3, TimeUnit.SECONDS)
            writeTimeout(3, TimeUnit.SECONDS)
        }.build()
        val builder = Retrofit.Builder()
        builder.baseUrl(normalized)
        builder.client(client)
        builder.addConverterFactory(GsonConverterFactory.create(gson()))
        return builder.build()
    }

    val lazyInstance11 = lazy(ServiceFactory(11))
    val lazyInstance12 = lazy(ServiceFactory(12))

    val okHttpClient = lazy(ServiceFactory(13))

    val lazyInstance14 = lazy(ServiceFactory(14))

    val lazyInstance1 = lazy(ServiceFactory(1))

    val bindingApiLazy = lazy(ServiceFactory(2))

    val bindingApiService: BindingApiService get() = bindingApiLazy.value as BindingApiService

    val deviceApi = lazy(ServiceFactory(3))

    val lazyInstance4 = lazy(ServiceFactory(4))

    val lazyInstance5 = lazy(ServiceFactory(5))

    init {
        lazy(ServiceFactory(6))
    }

    val lazyInstance7 = lazy(ServiceFactory(7))

    val lazyInstance8 = lazy(ServiceFactory(8))

    val lazyInstance9 = lazy(ServiceFactory(9))

    val galleryApi = lazy(ServiceFactory(10))
}
