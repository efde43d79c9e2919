package ai.cyvito.sense.widget

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.data.auth.UserMetadata
import ai.cyvito.sense.data.config.WidgetConfigResponse
import ai.cyvito.sense.repository.AuthRepository
import ai.cyvito.sense.repository.VisitorMetadataRepository
import ai.cyvito.sense.repository.WidgetRepository
import ai.cyvito.sense.utils.CyvitoLogger
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CyvitoSenseSdk {

    @get:JvmName("getStoredConfig") // getConfig() is the checked accessor below
    internal lateinit var config: WidgetConfig
    internal lateinit var fullConfig: WidgetConfigResponse
    internal var isInitialized = false
    internal lateinit var widgetRepository: WidgetRepository
    internal lateinit var authRepository: AuthRepository
    internal lateinit var visitorMetadataRepository: VisitorMetadataRepository

    /**
     * Runs on Dispatchers.IO and returns a Result instead of throwing. It succeeds only when both
     * the widget config and the full config load. Calling it again replaces the repositories and
     * the config.
     */
    suspend fun initialize(
        context: Context,
        tenantId: String,
        appId: String,
        enableLogs: Boolean = false
    ): Result<WidgetConfig> = withContext(Dispatchers.IO) {
        try {
            CyvitoLogger.isLoggingEnabled = enableLogs
            CyvitoLogger.logWidgetEvent("Starting SDK initialization...")
            
            // Initialize API client
            ApiClient.initialize(context.applicationContext)
            widgetRepository = WidgetRepository(context.applicationContext)
            authRepository = AuthRepository(context.applicationContext)
            visitorMetadataRepository = VisitorMetadataRepository(context.applicationContext)
            
            // Set temporary config for authentication
            config = WidgetConfig(appId = appId, tenantId = tenantId)
            // Set before authentication, so getConfig() already returns this temporary
            // appId/tenantId config while the token is fetched. The flag is cleared if any later
            // step fails, and the temporary config then remains in place.
            isInitialized = true
            
            // Check if already authenticated before attempting to authenticate
            val currentToken = authRepository.getToken()
            // A stored token is reused as-is. Authentication runs only when getToken() returns
            // null.
            if (currentToken == null) {
                try {
                    authRepository.authenticate(forceRefresh = true)
                } catch (e: Exception) {
                    // Only the message of the original exception is kept. Its type and stack trace
                    // are not carried into the failure.
                    isInitialized = false
                    return@withContext Result.failure(Exception("Authentication failed: ${e.message}"))
                }
            }

            val configResult = widgetRepository.getWidgetConfig(tenantId, appId)
            // Both fetches always run, even when the first has already failed.
            val fullConfigResult = widgetRepository.getFullWidgetConfig(tenantId, appId)
            
            if (configResult.isSuccess && fullConfigResult.isSuccess) {
                config = configResult.getOrThrow()
                fullConfig = fullConfigResult.getOrThrow()
                isInitialized = true
                
                Result.success(config)
            } else {
                // The widget config error is surfaced first, else the full config's.
                isInitialized = false
                Result.failure(configResult.exceptionOrNull() ?: fullConfigResult.exceptionOrNull() ?: Exception("Failed to get widget config"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Initializes the SDK with user metadata from the app.
     * This method handles: token generation/validation + storing visitor metadata
     * 
     * @param context Application context
     * @param tenantId Tenant identifier
     * @param appId Application identifier  
     * @param userMetadata Visitor metadata from the app
     * @param enableLogs Enable Android logs (default: false)
     * @return Result containing WidgetConfig on success or Throwable on failure
     */
    suspend fun initializeWithUserMetadata(
        context: Context,
        tenantId: String,
        appId: String,
        userMetadata: UserMetadata,
        enableLogs: Boolean = false
    ): Result<WidgetConfig> = withContext(Dispatchers.IO) {
        try {
            CyvitoLogger.isLoggingEnabled = enableLogs
            CyvitoLogger.logWidgetEvent("Starting SDK initialization with user metadata...")
            
            // Step 1: Initialize SDK
            ApiClient.initialize(context.applicationContext)
            widgetRepository = WidgetRepository(context.applicationContext)
            authRepository = AuthRepository(context.applicationContext)
            visitorMetadataRepository = VisitorMetadataRepository(context.applicationContext)
            
            // Written before authentication so getConfig() works during it. The temporary config
            // is also what this method returns when the config fetch after metadata storage fails.
            val tempConfig = WidgetConfig(appId = appId, tenantId = tenantId)
            config = tempConfig
            isInitialized = true
            
            // Step 2: Check and manage token
            CyvitoLogger.logAuthAttempt("Checking SDK authentication...")
            val currentToken = authRepository.getToken()
            if (currentToken != null) {
                CyvitoLogger.logInfo("Valid token already exists", null)
            } else {
                CyvitoLogger.logInfo("No token found, authenticating...", null)
                // Unlike initialize(), an authentication failure here reaches the outer catch
                // unwrapped.
                authRepository.authenticate(forceRefresh = true)
                CyvitoLogger.logAuthSuccess(authRepository.getToken())
            }
            
            // Step 3: Store visitor metadata
            CyvitoLogger.logWidgetEvent("Storing visitor metadata...")
            val storeResult = runCatching { visitorMetadataRepository.storeMobileVisitorMetadata(userMetadata).message }
            
            if (storeResult.isSuccess) {
                CyvitoLogger.logInfo("Successfully stored visitor metadata: ${storeResult.getOrNull()}", null)
                
                // Step 4: Fetch widget config after successful metadata stored
                CyvitoLogger.logWidgetEvent("Fetching widget config after successful metadata stored...")
                
                val fullConfigResult = widgetRepository.getFullWidgetConfig(tenantId, appId)
                // A config fetch failure does not fail initialization. The result is success with
                // the temporary config, and fullConfig keeps its previous value or stays unset, so
                // the getters below return null.
                if (!fullConfigResult.isSuccess) {
                    CyvitoLogger.logWarning("Failed to fetch widget config after metadata stored, but continuing...")
                } else {
                    val configResult = widgetRepository.getWidgetConfig(tenantId, appId)
                    
                    if (configResult.isSuccess) {
                        config = configResult.getOrThrow()
                        // Both configs are assigned only when both fetches succeeded, so config
                        // and fullConfig never come from different fetches.
                        fullConfig = fullConfigResult.getOrThrow()
                        
                        CyvitoLogger.logSDKInitialized(fullConfig.widgetType)
                        CyvitoLogger.logWidgetConfig(
                            widgetId = config.appId,
                            widgetType = fullConfig.widgetType,
                            primaryColor = fullConfig.primaryColor,
                            agentName = getAgentName()
                        )
                    }
                }
                
                Result.success(config)
            } else {
                CyvitoLogger.logError("Failed to store visitor metadata", storeResult.exceptionOrNull())
                // Rethrown so the outer catch logs it and turns it into Result.failure.
                throw storeResult.exceptionOrNull() ?: Exception("Failed to store visitor metadata")
            }
            
        } catch (e: Exception) {
            CyvitoLogger.logInitError(e.message ?: "Unknown error during SDK initialization with user metadata")
            isInitialized = false
            Result.failure(e)
        }
    }
    
    /**
     * Stores visitor metadata
     * 
     * @param userMetadata The visitor metadata to store
     * @return Result containing the backend's message on success or the error on failure
     */
    suspend fun storeVisitorMetadata(userMetadata: UserMetadata): Result<String> = withContext(Dispatchers.IO) {
        // isInitialized can be true after init() alone, which creates no repositories. This call
        // then needs one of the initialize methods to have run first.
        if (!isInitialized || !::visitorMetadataRepository.isInitialized) {
            return@withContext Result.failure(Exception("CyvitoSenseSdk is not initialized. Call initialize() first."))
        }
        
        return@withContext runCatching {
            visitorMetadataRepository.storeMobileVisitorMetadata(userMetadata).message
        }
    }

    /**
     * Sets only the config. fullConfig and the repositories are left as they are, so
     * getFullConfig() and clearAuthData() still throw unless an initialize method ran before.
     */
    fun init(widgetConfig: WidgetConfig) {
        config = widgetConfig
        isInitialized = true
    }

    internal fun getConfig(): WidgetConfig {
        if (!isInitialized) {
            throw IllegalStateException("CyvitoSenseSdk is not initialized. Call initialize() or init() first.")
        }
        return config
    }
    
    /**
     * Returns the full widget configuration with all parsed details
     * This includes widgetType, agentName, primaryColor, etc. parsed from the API
     */
    fun getFullConfig(): WidgetConfigResponse {
        // Checked separately because isInitialized can be true while fullConfig was never loaded,
        // after init() or a failed fetch.
        if (!isInitialized || !::fullConfig.isInitialized) {
            throw IllegalStateException("CyvitoSenseSdk is not initialized or fullConfig not available. Call initialize() first.")
        }
        return fullConfig
    }
    
    /**
     * Checks if the SDK is properly initialized and ready to use
     */
    fun isInitialized(): Boolean {
        return isInitialized
    }
    
    /**
     * Gets the widget type from full config
     */
    fun getWidgetType(): String? {
        return if (isInitialized && ::fullConfig.isInitialized) {
            fullConfig.widgetType
        } else {
            null
        }
    }
    
    /**
     * Gets the primary color from full config
     */
    fun getPrimaryColor(): String? {
        return if (isInitialized && ::fullConfig.isInitialized) {
            fullConfig.primaryColor
        } else {
            null
        }
    }
    
    /**
     * Gets the agent name based on widget type
     */
    fun getAgentName(): String? {
        return if (isInitialized && ::fullConfig.isInitialized) {
            // The comparison ignores case, so "Chat" and "VOICE" match. Any other widget type
            // gives null.
            when (fullConfig.widgetType.lowercase()) {
                "chat" -> fullConfig.config.chatAgentName
                "voice" -> fullConfig.config.inboundAgentName
                else -> null
            }
        } else {
            null
        }
    }

    /**
     * Clears stored authentication data (token and visitor info).
     */
    fun clearAuthData() {
        // The repository check is needed because init() sets isInitialized without creating
        // authRepository.
        if (isInitialized && ::authRepository.isInitialized) {
            authRepository.clear()
        } else {
            throw IllegalStateException("SDK not initialized. Call initialize() first.")
        }
    }
}
