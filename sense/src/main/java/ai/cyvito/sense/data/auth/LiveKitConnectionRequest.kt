package ai.cyvito.sense.data.auth

import com.google.gson.annotations.SerializedName

/**
 * Request model for LiveKit connection endpoint
 */
data class LiveKitConnectionRequest(
    @SerializedName("outbound") val outbound: Boolean = false
)
