package ai.cyvito.sense.example

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.ui.Widget
import ai.cyvito.sense.widget.CyvitoSenseSdk
import ai.cyvito.sense.widget.WidgetConfig
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * What an app does to show the widget: point the SDK at its backend, give it the tenant and app,
 * and set Widget() as content. The three come as extras here, so the launcher can set them.
 */
class ExampleActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before CyvitoSenseSdk.init and setContent, since ApiClient reads baseUrl only on its
        // first initialize; with no extra the default address stays.
        intent.getStringExtra(EXTRA_BACKEND)?.let { ApiClient.baseUrl = it }
        // Each value falls back to the demo tenant or app when the launcher sets no extra.
        CyvitoSenseSdk.init(
            WidgetConfig(
                appId = intent.getStringExtra(EXTRA_APP) ?: "voice-app",
                tenantId = intent.getStringExtra(EXTRA_TENANT) ?: "demo-tenant"
            )
        )
        setContent { Widget() }
    }

    companion object {
        const val EXTRA_BACKEND = "backend"
        const val EXTRA_TENANT = "tenant"
        const val EXTRA_APP = "app"
    }
}
