package ai.cyvito.sense.repository

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.api.VisitorMetadataResponse
import ai.cyvito.sense.data.auth.UserMetadata
import android.content.Context
import android.util.Log

/**
 * Repository for storing mobile visitor metadata to the server
 */
class VisitorMetadataRepository(private val context: Context) {
    
    /**
     * Store visitor metadata to the server
     * 
     * @param userMetadata User metadata containing name, email, and phone
     * @return VisitorMetadataResponse returned by the server
     */
    suspend fun storeMobileVisitorMetadata(
        userMetadata: UserMetadata
    ): VisitorMetadataResponse {
        // The visitor's name, email and phone stay out of logcat.
        Log.d(TAG, "📝 Storing mobile visitor metadata")
        
        // No try/catch: API failures propagate to the caller and the success log below is skipped.
        val response = ApiClient.visitorMetadataApi.storeMobileVisitorMetadata(
            userMetadata = userMetadata
        )
        
        Log.d(TAG, "✅ Visitor metadata stored successfully! Status: ${response.status}, Message: ${response.message}")
        return response
    }

    companion object {
        private const val TAG = "WidgetSDK-VISITOR"
    }
}
