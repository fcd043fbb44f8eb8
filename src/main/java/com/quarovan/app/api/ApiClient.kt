/*
 * Builds the shared Retrofit client for the backend and keeps login tokens in a DataStore. init
 * must run first; until then getAccessToken returns null, saveTokens and clearTokens do nothing,
 * and tokenFlow throws. Each request passes through authInterceptor, which reads the stored access
 * token synchronously and adds it as a bearer header. The api instance is created on first use, so
 * the base URL property is read only then.
 */
package com.quarovan.app.api

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    // Base URL of the backend API; the system property quarovan.baseUrl points it elsewhere.
    const val BASE_URL = "https://backend.example/"

    // DataStore and token keys
    private lateinit var _dataStore: DataStore<Preferences>
    internal val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
    internal val REFRESH_TOKEN_KEY = stringPreferencesKey("refresh_token")

    // Adds the bearer token to every request when one is stored
    private val authInterceptor = Interceptor { chain ->
        val token = getAccessToken()
        // With no stored token the original request is sent unchanged, without an Authorization
        // header.
        val request = if (token != null) {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        chain.proceed(request)
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
        redactHeader("Authorization")
        redactHeader("Cookie")
    }

    /**
     * Interceptors run in the order added, so logging sees the header the auth interceptor
     * attached, which is why Authorization is redacted.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val api: QuaroVanApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("quarovan.baseUrl") ?: BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(QuaroVanApi::class.java)
    }

    fun init(context: Context) {
        _dataStore = context.dataStore
    }

    /**
     * runBlocking lets the interceptor, which is not a coroutine, wait on the calling thread for
     * the first DataStore value.
     */
    fun getAccessToken(): String? = runBlocking {
        if (!this@ApiClient::_dataStore.isInitialized) return@runBlocking null
        _dataStore.data.map { it[ACCESS_TOKEN_KEY] }.firstOrNull()
    }

    /**
     * Both keys are written in one edit, so readers never see a new access token beside an old
     * refresh token.
     */
    suspend fun saveTokens(access: String, refresh: String) {
        if (!this@ApiClient::_dataStore.isInitialized) return
        _dataStore.edit { prefs ->
            prefs[ACCESS_TOKEN_KEY] = access
            prefs[REFRESH_TOKEN_KEY] = refresh
        }
    }

    suspend fun clearTokens() {
        if (!this@ApiClient::_dataStore.isInitialized) return
        _dataStore.edit { prefs ->
            prefs.remove(ACCESS_TOKEN_KEY)
            prefs.remove(REFRESH_TOKEN_KEY)
        }
    }

    fun tokenFlow(): Flow<String?> = _dataStore.data.map { it[ACCESS_TOKEN_KEY] }
}
