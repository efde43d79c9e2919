package ai.cyvito.sense.data.auth

import com.google.gson.annotations.SerializedName

/**
 * Response model from LiveKit connection endpoint
 */
data class LiveKitConnectionResponse(
    @SerializedName("serverUrl") val serverUrl: String,
    @SerializedName("roomName") val roomName: String,
    @SerializedName("participantToken") val participantToken: String,
    @SerializedName("participantName") val participantName: String,
    @SerializedName("sessionId") val sessionId: String,
    @SerializedName("transport") val transport: String,
    @SerializedName("url") val url: String,
    @SerializedName("token") val token: String
)
