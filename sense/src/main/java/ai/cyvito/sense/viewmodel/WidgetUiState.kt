/*
 * Immutable snapshot of widget initialization; the defaults describe the idle state before any
 * attempt starts.
 */
package ai.cyvito.sense.viewmodel

import ai.cyvito.sense.data.config.WidgetConfigResponse
import ai.cyvito.sense.widget.WidgetConfig

data class WidgetUiState(
    val isLoading: Boolean = false,
    val isInitialized: Boolean = false,
    val basicConfig: WidgetConfig? = null,
    val fullConfig: WidgetConfigResponse? = null,
    val error: String? = null
)
