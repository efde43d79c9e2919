/*
 * Posts the visitor's metadata to the backend, which replies with a status and optional session
 * and lead ids.
 */
package ai.cyvito.sense.api

import ai.cyvito.sense.data.auth.UserMetadata
import retrofit2.http.Body
import retrofit2.http.POST

interface VisitorMetadataApi {
    @POST("v1/mobile-widget-visitor-metadata")
    suspend fun storeMobileVisitorMetadata(
        @Body userMetadata: UserMetadata
    ): VisitorMetadataResponse
}
