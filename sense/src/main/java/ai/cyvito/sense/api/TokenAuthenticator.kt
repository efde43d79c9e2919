package ai.cyvito.sense.api

import ai.cyvito.sense.repository.AuthRepository
import android.util.Log
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Called by OkHttp after a challenge, and also runs for 403 here.
 */
class TokenAuthenticator(private val authRepository: AuthRepository) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Only handle 401 and 403 responses
        if (response.code != 401 && response.code != 403) return null
        // The count includes this response; a second failure after one retry returns null and
        // passes the error through.
        if (responseCount(response) >= 2) return null // Retry only once

        return try {
            Log.d("WidgetSDK-AUTH", "🔁 ${response.code} received, clearing token and getting new one")

            // Clear the expired token and get a new one
            val newToken = runBlocking {
                authRepository.clear()
                authRepository.getValidToken()
            }

            // Retry the original request with the new token
            response.request.newBuilder()
                .header("Authorization", "Bearer $newToken")
                .build()
        } catch (e: Exception) {
            Log.e("WidgetSDK-AUTH", "❌ Token refresh failed", e)
            // Give up and return the original error
            null
        }
    }

    /**
     * Counts this response plus its prior chain, e.g. original then one retry gives 2.
     */
    private fun responseCount(response: Response): Int {
        var result = 1
        var priorResponse = response.priorResponse
        while (priorResponse != null) {
            result++
            priorResponse = priorResponse.priorResponse
        }
        return result
    }
}
