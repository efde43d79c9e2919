package ai.cyvito.sense.widget

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.data.auth.UserMetadata
import ai.cyvito.sense.repository.AuthRepository
import ai.cyvito.sense.repository.VisitorMetadataRepository
import ai.cyvito.sense.repository.WidgetRepository
import ai.cyvito.sense.utils.CyvitoLogger
import android.content.Context

/**
 * Initialize the Cyvito Sense SDK with user metadata
 */
suspend fun initializeWithUserMetadataResult(
    enableLogs: Boolean,
    userMetadata: UserMetadata,
    context: Context,
    appId: String,
    tenantId: String,
): Result<WidgetConfig> {
    return try {
        CyvitoLogger.isLoggingEnabled = enableLogs
        CyvitoLogger.logWidgetEvent("Starting SDK initialization with user metadata...")
        CyvitoLogger.d("SDK", "User metadata received")
        
        // Initialize API client
        ApiClient.initialize(context.applicationContext)
        
        // Initialize repositories
        CyvitoSenseSdk.widgetRepository = WidgetRepository(context.applicationContext)
        CyvitoSenseSdk.authRepository = AuthRepository(context.applicationContext)
        CyvitoSenseSdk.visitorMetadataRepository = VisitorMetadataRepository(context.applicationContext)
        
        // Store temporary config
        val tempConfig = WidgetConfig(
            appId = appId,
            tenantId = tenantId
        )
        // Set before authenticating, so the SDK already reports initialized, with only the ids as
        // config, while authentication runs; a failure clears it.
        CyvitoSenseSdk.config = tempConfig
        CyvitoSenseSdk.isInitialized = true
        
        // Authenticate with user metadata in the token request
        try {
            CyvitoSenseSdk.authRepository.authenticate(
                forceRefresh = true,
                userMetadata = userMetadata
            )
        } catch (e: Exception) {
            // Returns from the whole function, keeping only the cause's message; the outer catch
            // is bypassed.
            CyvitoSenseSdk.isInitialized = false
            return Result.failure(Exception("Authentication with user metadata failed: ${e.message}"))
        }
        
        // Get widget configuration
        val configResult = CyvitoSenseSdk.widgetRepository.getWidgetConfig(tenantId, appId)
        
        // Also get the full widget configuration
        val fullConfigResult = CyvitoSenseSdk.widgetRepository.getFullWidgetConfig(tenantId, appId)
        
        // Both fetches always run; success needs both.
        if (configResult.isSuccess && fullConfigResult.isSuccess) {
            CyvitoSenseSdk.config = configResult.getOrThrow()
            CyvitoSenseSdk.fullConfig = fullConfigResult.getOrThrow()
            CyvitoSenseSdk.isInitialized = true
            
            Result.success(CyvitoSenseSdk.config)
        } else {
            // When only the full config fails, its error is returned.
            CyvitoSenseSdk.isInitialized = false
            val error = configResult.exceptionOrNull() ?: fullConfigResult.exceptionOrNull() ?: Exception("Failed to get widget config")
            Result.failure(error)
        }
        
    } catch (e: Exception) {
        // Turns thrown setup or fetch errors into a failed Result instead of propagating.
        Result.failure(e)
    }
}
