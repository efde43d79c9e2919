package ai.cyvito.sense.api

import ai.cyvito.sense.repository.AuthRepository
import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Adds the bearer token when present and logs each request and response.
 * Bodies are logged by size only: they carry tokens and the visitor's details.
 */
class AuthInterceptor(private val authRepository: AuthRepository) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = authRepository.getToken()
        // With a null token the request goes out unchanged, and a 401 or 403 then falls to
        // TokenAuthenticator.
        val request = chain.request().newBuilder().apply {
            token?.let { addHeader("Authorization", "Bearer $it") }
        }.build()

        // Log the request
        val requestBody = request.body?.let {
            val buffer = Buffer()
            // writeTo consumes the body into a local buffer; a one-shot body cannot be written
            // again when the request proceeds.
            it.writeTo(buffer)
            "${buffer.size} bytes"
        } ?: "No body"

        // Keep the bearer token out of the log
        val requestHeaders = if (request.header("Authorization") != null) {
            // set replaces every Authorization value with a mask in the logged copy only; the sent
            // request keeps the real token.
            request.headers.newBuilder().set("Authorization", "***").build()
        } else request.headers

        Log.d("WidgetSDK-NET", """
            🔥 ==================== REQUEST ====================
            ➡️ ${request.method} ${request.url}
            📋 Headers: $requestHeaders
            📦 Request Body: $requestBody
            🔥 ================================================
        """.trimIndent())

        val response = chain.proceed(request)

        // Log the response
        val responseBody = response.body?.let {
            val source = it.source()
            // Buffers the whole response into memory; a streaming or very large body is fully read
            // here.
            source.request(Long.MAX_VALUE)
            val buffer = source.buffer
            // Only the size is read, so the buffered bytes remain for the caller of the response.
            "${buffer.size} bytes"
        } ?: "No body"

        Log.d("WidgetSDK-NET", """
            🔥 ==================== RESPONSE ===================
            ⬅️ ${response.code} ${response.message}
            🌐 URL: ${request.url}
            📋 Headers: ${response.headers}
            📦 Response Body: $responseBody
            🔥 ================================================
        """.trimIndent())

        return response
    }
}
