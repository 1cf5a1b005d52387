package app.network

import android.content.Intent
import androidx.lifecycle.LiveData
import app.screen.KvStorage
import com.zenvetia.skiff.R
import com.zenvetia.skiff.base.BaseApplication
import com.zenvetia.skiff.base.BaseResponse
import com.zenvetia.skiff.net.TokenExpiredActivity
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Builds the Retrofit services of the app's backend. Services made by [create] send the stored
 * user token and return `LiveData<BaseResponse<…>>`; `suspend` functions work without an adapter.
 */
object RetrofitClient {
    private const val DEFAULT_TIMEOUT_SECONDS = 30

    /**
     * The backend answers with this code when the token sent is no longer valid.
     */
    private const val CODE_TOKEN_INVALID = 401

    /**
     * Every service's client is derived from this one, so all share one connection pool and
     * dispatcher.
     */
    private val baseClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * The backend host, from the string resource base_url.
     */
    fun getBaseUrl(): String = BaseApplication.instance!!.getString(R.string.base_url)

    fun <T> create(service: Class<T>): T = create(service, getBaseUrl(), DEFAULT_TIMEOUT_SECONDS)

    fun <T> create(service: Class<T>, baseUrl: String, timeoutSeconds: Int): T =
        createService(service, baseUrl, timeoutSeconds, true, true)

    /**
     * @param withToken add the stored `user_token` as header `token` to every request
     * @param withLiveData let the service return LiveData (needed by every non-suspend API)
     */
    fun <T> createService(
        service: Class<T>,
        baseUrl: String,
        timeout: Int,
        withToken: Boolean,
        withLiveData: Boolean
    ): T {
        val client = baseClient.newBuilder()
            .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeout.toLong(), TimeUnit.SECONDS)
        if (withToken) {
            client.addInterceptor(TokenInterceptor())
        }
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
        if (withLiveData) {
            retrofit.addCallAdapterFactory(LiveDataCallAdapterFactory())
        }
        return retrofit.build().create(service)
    }

    /**
     * The token is read per request, so a login or logout applies to services made earlier.
     * Before login there is no token and no header is sent.
     */
    private class TokenInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val token: String? = KvStorage.kv.decodeString("user_token", "")
            if (token.isNullOrEmpty()) {
                return chain.proceed(chain.request())
            }
            return chain.proceed(chain.request().newBuilder().header("token", token).build())
        }
    }

    /**
     * Adapts `LiveData<X>` return types; X is expected to be a BaseResponse.
     */
    private class LiveDataCallAdapterFactory : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            if (getRawType(returnType) != LiveData::class.java) {
                return null
            }
            require(returnType is ParameterizedType) { "LiveData must be parameterized, e.g. LiveData<BaseResponse<Unit>>" }
            return LiveDataCallAdapter<Any>(getParameterUpperBound(0, returnType))
        }
    }

    /**
     * The call starts when the LiveData gets its first observer and posts exactly one value. A
     * network failure, an HTTP error or an empty body posts a BaseResponse with code -1 and the
     * reason as msg, so observers always get an answer that is not a success.
     */
    private class LiveDataCallAdapter<R>(private val responseType: Type) : CallAdapter<R, LiveData<R>> {
        override fun responseType(): Type = responseType

        override fun adapt(call: Call<R>): LiveData<R> = object : LiveData<R>() {
            private val started = AtomicBoolean(false)

            override fun onActive() {
                if (!started.compareAndSet(false, true)) {
                    return
                }
                call.enqueue(object : Callback<R> {
                    override fun onResponse(call: Call<R>, response: retrofit2.Response<R>) {
                        val body = response.body()
                        if (body == null) {
                            postValue(failure("HTTP ${response.code()} ${response.message()}"))
                            return
                        }
                        if ((body as? BaseResponse<*>)?.code == CODE_TOKEN_INVALID) {
                            openTokenExpired()
                        }
                        postValue(body)
                    }

                    override fun onFailure(call: Call<R>, t: Throwable) {
                        postValue(failure(t.message ?: t.toString()))
                    }
                })
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun failure(msg: String): R = BaseResponse<Any>(-1, msg) as R
    }

    private fun openTokenExpired() {
        val app = BaseApplication.instance ?: return
        app.startActivity(Intent(app, TokenExpiredActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
