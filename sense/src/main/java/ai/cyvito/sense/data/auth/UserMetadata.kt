/*
 * Optional user details carried by TokenRequest; every field defaults to null.
 */
package ai.cyvito.sense.data.auth

import com.google.gson.annotations.SerializedName

/**
 * Only customFields is renamed, to custom_fields; other keys match property names.
 */
data class UserMetadata(
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("custom_fields") val customFields: Map<String, Any>? = null
)
