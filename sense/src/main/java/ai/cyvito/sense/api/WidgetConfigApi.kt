/*
 * Fetches the widget's configuration for one tenant and app, both given as segments of the request
 * path.
 */
package ai.cyvito.sense.api

import ai.cyvito.sense.data.config.WidgetConfigResponse
import retrofit2.http.GET
import retrofit2.http.Path

interface WidgetConfigApi {
    @GET("v1/{tenant_id}/widget-config/{app_id}")
    suspend fun getWidgetConfig(
        @Path("tenant_id") tenantId: String,
        @Path("app_id") appId: String
    ): WidgetConfigResponse
}
