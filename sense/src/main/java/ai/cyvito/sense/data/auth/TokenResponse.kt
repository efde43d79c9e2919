/*
 * Gson model for a token reply, with snake_case keys mapped to Kotlin names.
 */
package ai.cyvito.sense.data.auth

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("token") val token: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("expires_in") val expiresIn: Int,
    val platform: String
)
