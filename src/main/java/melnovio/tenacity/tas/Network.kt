/*
 * Builds the single Retrofit API client used for server calls. Its OkHttp client logs traffic in
 * debug builds, adds device, app and session headers to every request, and caches responses on
 * disk, with Gson conversion against the configured base URL.
 */
package melnovio.tenacity.tas

import core.apiRouting
import core.appAndroidId
import core.appChannel
import core.appCtx
import core.appInstallId
import core.appOaId
import core.appType
import core.appVersionCode
import core.isDebug
import core.printInfo

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * [ApiServer]
 */
val api by lazy { getRetrofit().create(ApiServer::class.java) }

/**
 * [Retrofit]
 */
private fun getRetrofit(): Retrofit {
    // Creates the directory when missing so the cache has somewhere to write.
    fun filesDir(name: String) = File(appCtx.filesDir, name).apply { mkdirs() }

    val loggingInterceptor = HttpLoggingInterceptor { message -> printInfo { message } }.apply {
        // Bodies are logged only in debug builds and the token header is masked; added first, this
        // interceptor sees requests before the header interceptor changes them.
        level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        redactHeader("x-auth-token")
    }
    val apiInterceptor = Interceptor { chain ->
        val requestTime = System.currentTimeMillis().toString()
        // The token is read from selfToken on each request, so sign-in or sign-out takes effect
        // without rebuilding the client; missing values are sent as empty strings.
        val request = chain.request().newBuilder().addHeader("Connection", "close")
            .addHeader("deviceType", appType)
            .addHeader("brand", android.os.Build.BRAND)
            .addHeader("model", android.os.Build.MODEL)
            .addHeader("osVersion", android.os.Build.VERSION.RELEASE).
            addHeader("version", appVersionCode.toString()).
            addHeader("c", appChannel).
            addHeader("p", appCtx.packageName).
            addHeader("installId", appInstallId).
            addHeader("androidId", appAndroidId ?: "").
            addHeader("x-auth-token", selfToken ?: "").
            addHeader("smId", "").
            addHeader("imei", "").
            addHeader("oaid", appOaId ?: "").
            addHeader("pureMode", "0").
            addHeader("requestTime", requestTime).
            addHeader("sg", "").
            build()

        chain.proceed(request)
    }

    // Failed connections are not retried automatically, each timeout is 60 seconds, and the cache
    // holds up to 50 * 1024 * 1024 = 52,428,800 bytes.
    val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .addInterceptor(apiInterceptor)
        .retryOnConnectionFailure(false)
        .connectTimeout(60000, TimeUnit.MILLISECONDS)
        .readTimeout(60000, TimeUnit.MILLISECONDS)
        .writeTimeout(60000, TimeUnit.MILLISECONDS)
        .cache(Cache(filesDir("httpCache"), 50 * 1024 * 1024))
        .build()

    return Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(apiRouting)
        .client(okHttpClient)
        .build()
}
