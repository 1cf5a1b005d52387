/*
 * Supplies one process-wide manager whose OkHttp client is built lazily with fixed timeouts and
 * basic request logging. The companion's synchronized lazy holder creates that manager on the
 * first getInstance call. getClient then builds and caches the live client on its first call.
 */
package com.melsanor.live.http

import kotlin.LazyThreadSafetyMode
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

class OkHttpManager {

    companion object {
        private val sharedInstance: OkHttpManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            OkHttpManager()
        }

        fun getInstance(): OkHttpManager {
            return sharedInstance
        }
    }

    private val liveClient: OkHttpClient by lazy { this.createBuilder().build() }
    private val danmuClient: OkHttpClient by lazy { this.createBuilder().build() }
    private val vodClient: OkHttpClient by lazy { this.createBuilder().build() }

    fun getClient(): OkHttpClient {
        return liveClient
    }

    /**
     * Each call makes a fresh builder and interceptor, so every client built from it gets its own
     * instances.
     */
    private fun createBuilder(): OkHttpClient.Builder {
        val loggingInterceptor = HttpLoggingInterceptor()
        // BASIC logs only the request and response lines, not the headers and bodies that carry
        // the token.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        // Read waits up to 30 seconds, while write and connect wait up to 20; the values are given
        // in milliseconds.
        return okhttp3.OkHttpClient.Builder()
            .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)
            .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS)
            .connectTimeout(20 * 1000, TimeUnit.MILLISECONDS)
            .addInterceptor(loggingInterceptor)
    }

}
