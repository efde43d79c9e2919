package ai.cyvito.sense.widget

import ai.cyvito.sense.data.auth.UserMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Store visitor metadata
 * 
 * @param userMetadata UserMetadata object containing the visitor information
 * @return Result<String> containing the API response message if successful, or error if failed
 */
suspend fun CyvitoSenseSdk.storeVisitorMetadata(
    userMetadata: UserMetadata
): Result<String> = withContext(Dispatchers.IO) {
    try {
        // Fails before any request unless an initialize call has created the repository.
        if (!isInitialized || visitorMetadataRepository == null) {
            return@withContext Result.failure(Exception("SDK not initialized. Call initialize() first."))
        }
        
        val response = visitorMetadataRepository!!.storeMobileVisitorMetadata(
            userMetadata = userMetadata
        )
        
        // Only the response message is returned to the caller.
        Result.success(response.message)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
