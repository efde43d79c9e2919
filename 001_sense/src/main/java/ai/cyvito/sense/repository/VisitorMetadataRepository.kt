package ai.cyvito.sense.repository

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.api.VisitorMetadataResponse
import ai.cyvito.sense.data.auth.UserMetadata
import ai.cyvito.sense.utils.CyvitoLogger
import android.content.Context

/**
 * The context is kept but not read in the shown code.
 */
class VisitorMetadataRepository(private val context: Context) {
    
    /**
     * Sends the metadata through ApiClient and returns the server response unchanged; any failure
     * from the call propagates to the caller.
     */
    suspend fun storeMobileVisitorMetadata(
        userMetadata: UserMetadata
    ): VisitorMetadataResponse {
        CyvitoLogger.logApiEvent("Storing visitor metadata")
        
        val visitorMetadataApi = ApiClient.getVisitorMetadataApi()
        
        val response = visitorMetadataApi.storeMobileVisitorMetadata(
            userMetadata = userMetadata
        )
        
        CyvitoLogger.logApiEvent("Visitor metadata stored: ${response.status}")
        
        return response
    }
}
