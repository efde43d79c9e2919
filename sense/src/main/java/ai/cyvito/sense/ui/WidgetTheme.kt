/*
 * Wraps content in MaterialTheme with its default colours, typography and shapes.
 */
package ai.cyvito.sense.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The widget's MaterialTheme.
 */
@Composable
fun WidgetTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
