/*
 * Gives one entry point per call of a text-based service whose base URL comes from a string
 * resource. Each method builds a fresh Retrofit proxy through tfRetrofit, and all of them share
 * one lazily built OkHttpClient that adds app headers and short timeouts to every request.
 * Responses come back as raw strings through the scalars converter, and arguments are passed on
 * unchanged. Encoding requests and decoding replies is therefore left to callers.
 */
package com.belsavia.chutapp.network

import com.belsavia.chutapp.ChutApplication
import com.belsavia.chutapp.R
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

/**
 * A object which is responsible for network stuffs.
 *
 */
object NetworkCallsTf {
    /**
     * Maps camelCase field names to snake_case, e.g. conciergeId to concierge_id, and writes null
     * fields as JSON null instead of leaving them out.
     */
    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .serializeNulls()
        .create()

    /**
     * Built on the first tfRetrofit call and reused after that, so its interceptor and timeouts
     * apply to every method below.
     */
    private val tfClient by lazy {
        val builder = OkHttpClient.Builder()
            .addInterceptor {
                // addHeader appends rather than replaces, so a request that already carries
                // app-ver or app-os is sent with both values.
                val request = it.request().newBuilder()
                    .addHeader("app-ver", "5.0.0")
                    .addHeader("app-os", "android")
                    .build()
                it.proceed(request)
            }
        builder.connectTimeout(10, TimeUnit.SECONDS)
        // Reads time out after 5 seconds, half the connect limit; a slow reply then reaches the
        // caller as an error through the Observable.
        builder.readTimeout(5, TimeUnit.SECONDS)
        builder.build()
    }

    /**
     * A new Retrofit instance and proxy are created on each call and read the base URL at that
     * moment; only the client is cached.
     */
    private fun tfRetrofit(): RetrofitInterfaceTf {
        return Retrofit.Builder()
            .baseUrl(ChutApplication.applicationContext.getString(R.string.tf_base_url))
            .client(tfClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(RetrofitInterfaceTf::class.java)
    }

    fun getTokens(encodedParam: String): Observable<String> {
        return tfRetrofit().getTokens(encodedParam)
    }

    fun getNewSessionTokens(encodedParam: String): Observable<String> {
        return tfRetrofit().getNewToken(encodedParam)
    }

    fun getCoupons(encodedParam: String): Observable<String> {
        return tfRetrofit().getCoupons(encodedParam)
    }

    fun getMessages(encodedParam: String): Observable<String> {
        return tfRetrofit().getMessages(encodedParam)
    }

    fun putGeneralFireToken(encryptedToken: String): Observable<String> {
        return tfRetrofit().putGeneralFireToken(encryptedToken)
    }

    fun putLoggedInFireToken(encryptedTokenAndAccessToken: String): Observable<String> {
        return tfRetrofit().putLoggedInFireToken(encryptedTokenAndAccessToken)
    }

    fun getEntireUserInfo(encodedParam: String): Observable<String> {
        return tfRetrofit().getEntireUserInfo(encodedParam)
    }

    fun putEntireUserInfo(encryptedUserInfo: String): Observable<String> {
        return tfRetrofit().putEntireUserInfo(encryptedUserInfo)
    }

    fun checkMaintenanceOrUpdate(): Observable<String> {
        return tfRetrofit().checkMaintenanceOrUpdate()
    }

    fun deleteAccessToken(encryptedAccessToken: String): Observable<String> {
        return tfRetrofit().deleteAccessToken(encryptedAccessToken)
    }

    fun getSpecialNotice(): Observable<String> {
        return tfRetrofit().getSpecialNotice()
    }

    fun getConciergeList(encodedParam: String): Observable<String> {
        return tfRetrofit().getConciergeList(encodedParam)
    }

    fun registerConcierge(encryptedTokenAndId: String): Observable<String> {
        return tfRetrofit().registerConcierge(encryptedTokenAndId)
    }

    fun getConciergeMessageList(encryptedTokenAndId: String): Observable<String> {
        return tfRetrofit().getConciergeMessageList(encryptedTokenAndId)
    }

    /**
     * When called with no argument, null is passed to the interface method, and that method's
     * annotation decides how it is sent.
     */
    fun getFollowShopList(encodedParam: String? = null): Observable<String> {
        return tfRetrofit().getFollowShopList(encodedParam)
    }

    fun followShopWithIds(encodedParam: String): Observable<String> {
        return tfRetrofit().followShopWithIds(encodedParam)
    }

    fun unFollowShopWithIds(encodedParam: String): Observable<String> {
        return tfRetrofit().unFollowShopWithIds(encodedParam)
    }

    fun getConciergeSizeList(encodedParam: String): Observable<String> {
        return tfRetrofit().getConciergeSizeList(encodedParam)
    }

}
