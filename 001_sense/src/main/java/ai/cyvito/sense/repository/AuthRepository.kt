package ai.cyvito.sense.repository

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.data.auth.TokenRequest
import ai.cyvito.sense.data.auth.UserMetadata
import ai.cyvito.sense.util.DeviceInfoProvider
import ai.cyvito.sense.util.TokenStorage
import ai.cyvito.sense.utils.CyvitoLogger
import ai.cyvito.sense.widget.CyvitoSenseSdk
import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Token state lives in TokenStorage keyed by app id, so every public method first calls setAppId
 * with the current SDK config before reading or writing.
 */
class AuthRepository(private val context: Context) {
    
    private val storage = TokenStorage(context)
    private val refreshMutex = Mutex()
    
    /**
     * Returns a cached token while unexpired; otherwise refreshes under refreshMutex so concurrent
     * callers trigger at most one network request.
     */
    suspend fun getValidToken(): String {
        val config = CyvitoSenseSdk.getConfig()
        storage.setAppId(config.appId)

        // Check if current token is valid
        if (storage.getToken() != null && !storage.isExpired()) {
            return storage.getToken()!!
        }
        
        // Token expired or missing, refresh it
        return refreshMutex.withLock {
            // Double-check after acquiring lock
            if (storage.getToken() == null || storage.isExpired()) {
                CyvitoLogger.logAuthEvent("Refreshing authentication token")
                authenticate(forceRefresh = true)
            }
            
            // Throws if the refresh finished without saving a token.
            storage.getToken() ?: throw IllegalStateException("Token refresh failed")
        }
    }
    
    /**
     * Without forceRefresh, an existing unexpired token makes this a no-op; userMetadata is passed
     * through into the token request.
     */
    suspend fun authenticate(forceRefresh: Boolean = false, userMetadata: UserMetadata? = null) {
        val config = CyvitoSenseSdk.getConfig()
        storage.setAppId(config.appId)

        if (!forceRefresh && storage.getToken() != null && !storage.isExpired()) {
            return
        }
        
        CyvitoLogger.logAuthEvent("\uD83D\uDD10 Starting authentication for tenantId: ${config.tenantId}, appId: ${config.appId}")
        
        // Build token request with device info
        val tokenRequest = TokenRequest(
            bundleId = context.packageName,
            platform = "android",
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            deviceInfo = DeviceInfoProvider.get(context),
            userMetadata = userMetadata
        )
        
        CyvitoLogger.logAuthEvent("\uD83D\uDCE6 Token Request: bundleId=${tokenRequest.bundleId}, platform=${tokenRequest.platform}, appVersion=${tokenRequest.appVersion}")
        CyvitoLogger.logAuthEvent("\uD83D\uDCF1 Device Info: ${tokenRequest.deviceInfo}")
        
        val authApi = ApiClient.getAuthApi()
        val response = authApi.getMobileWidgetToken(
            tenantId = config.tenantId,
            appId = config.appId,
            tokenRequest = tokenRequest
        )
        
        CyvitoLogger.logAuthEvent("\u2705 Authentication successful! SessionId: ${response.sessionId}, ExpiresIn: ${response.expiresIn}s")
        
        // Expiry is stored as absolute epoch milliseconds: expiresIn of 3600 seconds saved at time
        // T gives T + 3,600,000.
        storage.saveToken(
            response.token,
            response.sessionId,
            System.currentTimeMillis() + (response.expiresIn * 1000L)
        )
        
        CyvitoLogger.logAuthEvent("\uD83D\uDCBE Token saved to storage")
    }
    
                       /**
                        * Returns the stored token without checking expiry; use getValidToken when
                        * a usable token is required.
                        */
                       fun getToken(): String? {
                           val config = CyvitoSenseSdk.getConfig()
                           storage.setAppId(config.appId)
                           return storage.getToken()
                       }

                       fun getSessionId(): String? {
                           val config = CyvitoSenseSdk.getConfig()
                           storage.setAppId(config.appId)
                           return storage.getSessionId()
                       }
    
                       fun clear() {
                           val config = CyvitoSenseSdk.getConfig()
                           storage.setAppId(config.appId)
                           storage.clear()
                       }
}
