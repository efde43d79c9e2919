package ai.cyvito.sense.widget

/**
 * Widget configuration data class
 */
data class WidgetConfig(
    val appId: String,
    val tenantId: String
)
