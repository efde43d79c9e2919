package ai.cyvito.sense.repository

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.data.auth.TokenRequest
import ai.cyvito.sense.data.auth.UserMetadata
import ai.cyvito.sense.util.DeviceInfoProvider
import ai.cyvito.sense.util.TokenStorage
import ai.cyvito.sense.widget.CyvitoSenseSdk
import android.content.Context
import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Repository for authentication operations
 */
class AuthRepository(private val context: Context) {
    
    private val storage = TokenStorage(context)
    private val refreshMutex = Mutex()
    
    /**
     * Get valid token, refreshing if needed.
     * Thread-safe: uses mutex to prevent multiple concurrent refresh calls.
     */
    suspend fun getValidToken(): String {
        // Set appId for storage before checking
        val config = CyvitoSenseSdk.getConfig()
        // Storage is keyed by appId, so it is set from the current config before every read or
        // write.
        storage.setAppId(config.appId)
        
        // Check if current token is valid (without lock)
        if (storage.getToken() != null && !storage.isExpired()) {
            // Fast path without taking the lock; the token is read again here, so a concurrent
            // clear() between the check and this read falls through to the refresh below.
            storage.getToken()?.let { return it }
        }
        
        // Need to refresh - use mutex to ensure single refresh
        return refreshMutex.withLock {
            // Double-check after acquiring lock (another coroutine may have refreshed)
            val refreshed = storage.getToken()
            if (refreshed != null && !storage.isExpired()) {
                // Re-checked under the lock so coroutines queued behind a refresh reuse its token
                // instead of issuing another request.
                refreshed
            } else {
                Log.d(TAG, "🔐 Refreshing JWT (single-flight)")
                // forceRefresh is required because the stored token is already known to be missing
                // or expired at this point.
                authenticate(forceRefresh = true)
                // If authenticate returns without saving (or storage yields null), callers get
                // this exception rather than a null token.
                storage.getToken() ?: throw IllegalStateException("Token refresh failed")
            }
        }
    }
    
    /**
     * Authenticate with the API
     */
    suspend fun authenticate(
        forceRefresh: Boolean = false,
        userMetadata: UserMetadata? = null
    ) {
        // Set appId for storage
        val config = CyvitoSenseSdk.getConfig()
        storage.setAppId(config.appId)
        
        // Check if we already have a valid token (unless force refresh)
        if (!forceRefresh && storage.getToken() != null && !storage.isExpired()) {
            Log.d(TAG, "🔐 Token still valid, skipping authentication")
            return
        }
        
        Log.d(TAG, "🔐 Starting authentication for tenantId: ${config.tenantId}, appId: ${config.appId}")
        
        // Flag 0 requests no extra package details; only versionName is used.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val tokenRequest = TokenRequest(
            bundleId = context.packageName,  // Always use package name as bundleId
            platform = "android",
            appVersion = packageInfo.versionName,
            deviceInfo = DeviceInfoProvider.get(context),
            userMetadata = userMetadata
        )
        
        Log.d(TAG, "📦 Token Request: bundleId=${tokenRequest.bundleId}, platform=${tokenRequest.platform}, appVersion=${tokenRequest.appVersion}")
        Log.d(TAG, "📱 Device Info: ${tokenRequest.deviceInfo}")
        
        // Any network or HTTP failure propagates to the caller, and the stored token is left
        // unchanged.
        val response = ApiClient.authApi.getMobileWidgetToken(
            tenantId = config.tenantId,
            appId = config.appId,
            request = tokenRequest
        )
        
        Log.d(TAG, "✅ Authentication successful! SessionId: ${response.sessionId}, ExpiresIn: ${response.expiresIn}s")
        // Expiry is absolute wall-clock millis; e.g. expiresIn 3600 saved at t gives t +
        // 3,600,000.
        storage.saveToken(
            token = response.token,
            sessionId = response.sessionId,
            expiresAt = System.currentTimeMillis() + (response.expiresIn * 1000L)
        )
        Log.d(TAG, "💾 Token saved to storage")
    }
    
    /**
     * Get current token (may be expired)
     */
    fun getToken(): String? {
        val config = CyvitoSenseSdk.getConfig()
        storage.setAppId(config.appId)
        return storage.getToken()
    }
    
    /**
     * Get session ID
     */
    fun getSessionId(): String? {
        val config = CyvitoSenseSdk.getConfig()
        storage.setAppId(config.appId)
        return storage.getSessionId()
    }
    
    /**
     * Clear all stored tokens
     */
    fun clear() {
        val config = CyvitoSenseSdk.getConfig()
        storage.setAppId(config.appId)
        storage.clear()
    }

    companion object {
        private const val TAG = "WidgetSDK-AUTH"
    }
}
