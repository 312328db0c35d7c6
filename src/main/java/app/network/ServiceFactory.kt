package app.network

import com.example.paimalink.api.BindingApiService
import com.example.paimalink.api.CloudUploadApiService
import com.example.paimalink.api.DeviceApiService
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.api.UpdateApiService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * NetworkHolder 各懒加载项的构造器：kind 选择构造的对象。
 * 0 Gson；1 云端 Retrofit（根地址 NetworkHolder.apiBaseUrl）；2 BindingApiService；3 DeviceApiService；4 UpdateApiService；
 * 7 CloudUploadApiService；10 GalleryApiService；13 共享 OkHttpClient（DNS 使用 DnsFallbackResolver）。
 */
class ServiceFactory(private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> NetworkHolder.createGson()
        1 -> Retrofit.Builder()
            .baseUrl(NetworkHolder.apiBaseUrl)
            .client(NetworkHolder.okHttpClient.value as OkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(NetworkHolder.gson()))
            .build()
        2 -> cloud().create(BindingApiService::class.java)
        3 -> cloud().create(DeviceApiService::class.java)
        // The update server's URLs are absolute (@Url, from update_config.json); the base URL is unused.
        4 -> Retrofit.Builder()
            .baseUrl(NetworkHolder.apiBaseUrl)
            .client(NetworkHolder.okHttpClient.value as OkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(NetworkHolder.gson()))
            .build()
            .create(UpdateApiService::class.java)
        7 -> cloud().create(CloudUploadApiService::class.java)
        10 -> cloud().create(GalleryApiService::class.java)
        13 -> OkHttpClient.Builder()
            .dns(DnsFallbackResolver())
            .addInterceptor { chain ->
                val token = NetworkHolder.phoneAccessToken()
                chain.proceed(if (token == null) chain.request() else chain.request().newBuilder().header("Phone-Access-Token", token).build())
            }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        else -> throw IllegalArgumentException("ServiceFactory: 未定义的服务 $kind")
    }

    private fun cloud(): Retrofit = NetworkHolder.lazyInstance1.value as Retrofit
}
