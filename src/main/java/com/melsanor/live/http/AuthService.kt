package com.melsanor.live.http

import app.config.EnvConfig
import app.listener.LogDispatcher
import app.util.JsonUtils
import com.melsanor.live.entity.PayLoadEntity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URI

/**
 * The live SDK's auth service on this client.
 */
val OkHttpClient.authService: AuthService
    get() = AuthService(this)

class AuthService(private val client: OkHttpClient) {

    private class TokenReply(val code: Int? = null, val token: String? = null)

    /**
     * Asks the gate host for a fresh token for EnvConfig.token, off the main thread, and stores the
     * answer there while EnvConfig.token is still the token it refreshed. A failed call leaves the
     * token as it is.
     */
    fun refreshToken() {
        val host = URI(EnvConfig.getGateUrl()).host
        val token = EnvConfig.token
        val body = JsonUtils.toJson(PayLoadEntity(token = token))
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url("https://$host/auth/refresh").post(body).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogDispatcher.error("refreshToken: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) return
                    val reply = runCatching { JsonUtils.fromJson(it.body?.string(), TokenReply::class.java) }.getOrNull()
                    if (reply?.code == 1 && EnvConfig.token == token) EnvConfig.token = reply.token
                }
            }
        })
    }
}
