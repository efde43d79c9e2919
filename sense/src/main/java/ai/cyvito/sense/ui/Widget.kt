/*
 * Renders the widget root inside WidgetTheme, reading the app and tenant identifiers from the
 * SDK-wide config whenever it is composed.
 */
package ai.cyvito.sense.ui

import ai.cyvito.sense.widget.CyvitoSenseSdk
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Widget(modifier: Modifier = Modifier) {
    val config = CyvitoSenseSdk.config
    
    WidgetTheme {
        WidgetRoot(
            appId = config.appId,
            tenantId = config.tenantId
        )
    }
}
