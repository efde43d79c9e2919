package ai.cyvito.sense.widget

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.data.auth.UserMetadata
import ai.cyvito.sense.repository.AuthRepository
import ai.cyvito.sense.repository.VisitorMetadataRepository
import ai.cyvito.sense.repository.WidgetRepository
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend function for initializing CyvitoSense SDK with user metadata
 * 
 * @param context Android context (typically Application or Activity context)
 * @param appId The application ID for widget configuration
 * @param tenantId The tenant ID for widget configuration
 * @param userMetadata UserMetadata object containing user information
 * @return Result<WidgetConfig> containing the configuration if successful, or error if failed
 */
suspend fun CyvitoSenseSdk.initializeWithUserMetadata(
    context: Context,
    appId: String,
    tenantId: String,
    userMetadata: UserMetadata
): Result<WidgetConfig> = withContext(Dispatchers.IO) {
    try {
        // Initialize ApiClient
        ApiClient.initialize(context.applicationContext)
        
        // Initialize repositories
        widgetRepository = WidgetRepository(context.applicationContext)
        // Repositories get the application context, so an Activity passed in is not kept alive by
        // them.
        authRepository = AuthRepository(context.applicationContext)
        visitorMetadataRepository = VisitorMetadataRepository(context.applicationContext)
        
        // Set config temporarily for authentication
        val tempConfig = WidgetConfig(appId, tenantId)
        // Bare IDs are stored and the SDK marked initialized before authenticating; they are
        // replaced by the fetched config only when both fetches succeed.
        // The mark is cleared when either step fails.
        config = tempConfig
        isInitialized = true
        
        // Authenticate using auth repository with user metadata
        try {
            authRepository?.authenticate(true, userMetadata)
        } catch (e: Exception) {
            // Only the message is kept; the original exception's type and cause are not passed on.
            isInitialized = false
            return@withContext Result.failure(
                Exception("Authentication with user metadata failed: ${e.message}")
            )
        }
        
        // Get widget config
        val configResult = widgetRepository!!.getWidgetConfig(
            tenantId = tenantId,
            appId = appId
        )
        
        // Get full widget config
        val fullConfigResult = widgetRepository!!.getFullWidgetConfig(
            tenantId = tenantId,
            appId = appId
        )
        
        // Both fetches must succeed. The basic config's error is reported first; if only the full
        // config failed, its error is.
        if (configResult.isSuccess && fullConfigResult.isSuccess) {
            config = configResult.getOrThrow()
            fullConfig = fullConfigResult.getOrThrow()
            isInitialized = true
            Result.success(config!!)
        } else {
            isInitialized = false
            Result.failure(
                configResult.exceptionOrNull() 
                    ?: fullConfigResult.exceptionOrNull()
                    ?: Exception("Failed to get widget config")
            )
        }
    } catch (e: Exception) {
        // Errors from setup or fetching come back as a failed Result, not a throw.
        Result.failure(e)
    }
}
