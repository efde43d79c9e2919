/*
 * Gson model holding an auth token, its session ID and a Long expiry value.
 */
package ai.cyvito.sense.data.auth

import com.google.gson.annotations.SerializedName

data class AuthData(
    @SerializedName("token") val token: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("expires_at") val expiresAt: Long
)
