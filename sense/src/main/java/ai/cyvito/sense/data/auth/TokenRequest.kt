/*
 * Gson request body for a token, sent with bundle ID, platform and device info.
 */
package ai.cyvito.sense.data.auth

import com.google.gson.annotations.SerializedName

data class TokenRequest(
    @SerializedName("bundle_id") val bundleId: String,
    val platform: String,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("device_info") val deviceInfo: Map<String, Any>,
    @SerializedName("user_metadata") val userMetadata: UserMetadata? = null
)
