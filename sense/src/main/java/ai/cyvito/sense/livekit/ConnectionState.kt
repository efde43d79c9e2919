package ai.cyvito.sense.livekit

/**
 * The voice call's state, as LiveKitManager moves it.
 */
sealed class ConnectionState {
    data object Idle : ConnectionState()
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    /**
     * Carries the user-facing text from getErrorMessage, which the widget shows beside the start
     * button.
     */
    data class Error(val message: String) : ConnectionState()
}
