/*
 * Fetches a tenant's widget configuration for an app through an API service built from the
 * context, running each request on the IO dispatcher and returning a Result instead of throwing.
 * Both methods make the same request; one reduces the response to a WidgetConfig, the other
 * returns it whole.
 */
package ai.cyvito.sense.repository

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.api.WidgetConfigApi
import ai.cyvito.sense.data.config.WidgetConfigResponse
import ai.cyvito.sense.widget.WidgetConfig
import android.content.Context
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetRepository(context: Context) {

    private val widgetConfigApi = ApiClient.create(context).create(WidgetConfigApi::class.java)

    suspend fun getWidgetConfig(tenantId: String, appId: String): Result<WidgetConfig> =
        withContext(Dispatchers.IO) {
            try {
                val response = widgetConfigApi.getWidgetConfig(tenantId, appId)
                // Only the two identifiers are kept, and they come from the response rather than
                // from the arguments.
                Result.success(WidgetConfig(appId = response.appId, tenantId = response.tenantId))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun getFullWidgetConfig(
        tenantId: String,
        appId: String
    ): Result<WidgetConfigResponse> = withContext(Dispatchers.IO) {
        try {
            val response = widgetConfigApi.getWidgetConfig(tenantId, appId)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
