/*
 * Retrofit endpoints, resolved against ApiClient's baseUrl, for fetching widget tokens and voice
 * connection details; the tenant and app ids fill the path segments of each suspend call.
 */
package ai.cyvito.sense.api

import ai.cyvito.sense.data.auth.LiveKitConnectionResponse
import ai.cyvito.sense.data.auth.TokenRequest
import ai.cyvito.sense.data.auth.TokenResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AuthApi {
    @POST("v1/{tenant_id}/mobile-widget-token/{app_id}")
    suspend fun getMobileWidgetToken(
        @Path("tenant_id") tenantId: String,
        @Path("app_id") appId: String,
        @Body request: TokenRequest
    ): TokenResponse

    /**
     * Sends the same request as getMobileWidgetToken: the same path, body type and response type.
     */
    @POST("v1/{tenant_id}/mobile-widget-token/{app_id}")
    suspend fun generateToken(
        @Path("tenant_id") tenantId: String,
        @Path("app_id") appId: String,
        @Body request: TokenRequest
    ): TokenResponse

    /**
     * Callers that omit outbound send outbound=false in the query string.
     */
    @GET("v1/{tenant_id}/widget-voice/initiate/{app_id}")
    suspend fun getLiveKitConnectionDetails(
        @Path("tenant_id") tenantId: String,
        @Path("app_id") appId: String,
        @Query("outbound") outbound: Boolean = false
    ): LiveKitConnectionResponse
}
