/*
 * Runs widget initialization and publishes its progress as a read-only StateFlow of WidgetUiState.
 * initializeWidget marks loading and calls one of the two CyvitoSenseSdk initializers. On success
 * it also fetches the full config and stores both configs; on a failed result or an exception it
 * clears both configs and stores an error text. The getters read fullConfig from the current
 * snapshot and fall back to fixed defaults while it is null. Before a successful initialization
 * they therefore return those defaults.
 */
package ai.cyvito.sense.viewmodel

import ai.cyvito.sense.data.auth.UserMetadata
import ai.cyvito.sense.utils.CyvitoLogger
import ai.cyvito.sense.widget.CyvitoSenseSdk
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WidgetViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only this class writes the state; consumers see it through uiState.
     */
    private val _uiState = MutableStateFlow(WidgetUiState())
    val uiState: StateFlow<WidgetUiState> = _uiState.asStateFlow()

    fun initializeWidget(
        tenantId: String,
        appId: String,
        userMetadata: UserMetadata? = null,
        enableLogs: Boolean = false
    ) {
        // Each call launches its own coroutine in viewModelScope, which is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch {
            // Clears any earlier error so the UI does not show a stale message while loading.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            try {
                // The metadata-aware initializer is used only when metadata is supplied; otherwise
                // the plain one runs with the same tenant, app and logging flag.
                val result = if (userMetadata != null) {
                    CyvitoSenseSdk.initializeWithUserMetadata(getApplication(), tenantId, appId, userMetadata, enableLogs)
                } else {
                    CyvitoSenseSdk.initialize(getApplication(), tenantId, appId, enableLogs)
                }

                if (result.isSuccess) {
                    // Cannot throw here, because isSuccess was just checked.
                    val basicConfig = result.getOrThrow()
                    // Fetched only after a successful initialize; if this call throws, the catch
                    // block clears both configs.
                    val fullConfig = CyvitoSenseSdk.getFullConfig()

                    // Log successful API response
                    CyvitoLogger.logWidgetEvent("Widget initialized successfully")
                    CyvitoLogger.d("SDK", "Widget Type: ${fullConfig.widgetType}")
                    CyvitoLogger.d("SDK", "Primary Color: ${fullConfig.primaryColor}")

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isInitialized = true,
                        basicConfig = basicConfig,
                        fullConfig = fullConfig,
                        error = null
                    )
                } else {
                    // Falls back to a fixed text when the failure carries no exception or its
                    // message is null.
                    val error = result.exceptionOrNull()?.message ?: "Unknown initialization error"
                    // Uses android.util.Log directly, so this failure is logged even when
                    // CyvitoLogger logging is disabled.
                    Log.e("WidgetSDK-VM", "❌ Widget initialization failed: $error")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isInitialized = false,
                        basicConfig = null,
                        fullConfig = null,
                        error = "API initialization failed: $error"
                    )
                }
            } catch (e: Exception) {
                // Catches exceptions thrown by either initializer or by getFullConfig.
                Log.e("WidgetSDK-VM", "💥 Exception during initialization", e)
                // A message-less exception produces the text "Exception during initialization:
                // null".
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isInitialized = false,
                    basicConfig = null,
                    fullConfig = null,
                    error = "Exception during initialization: ${e.message}"
                )
            }
        }
    }

    /**
     * Only the error is reset; loading, initialization and config fields keep their values.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    // All property getters
    fun getWidgetType(): String = _uiState.value.fullConfig?.widgetType ?: "chat"
    /**
     * The default colors apply until fullConfig is present.
     */
    fun getPrimaryColor(): String = _uiState.value.fullConfig?.primaryColor ?: "#6C29F3"
    fun getCtaFontColor(): String = _uiState.value.fullConfig?.ctaFontColor ?: "#FFFFFF"
    /**
     * Matching is case-insensitive: widgetType "VOICE" with a null inboundAgentName gives "AI
     * Assistant", and an unknown type also gives that name.
     */
    fun getAgentName(): String {
        return _uiState.value.fullConfig?.let { config ->
            when (config.widgetType.lowercase()) {
                "chat" -> config.config.chatAgentName ?: "AI Assistant"
                "voice" -> config.config.inboundAgentName ?: "AI Assistant"
                else -> "AI Assistant"
            }
        } ?: "AI Assistant"
    }
    fun getGreetingMessage(): String = _uiState.value.fullConfig?.config?.outboundChatMessage ?: "Hi! How can I help you today?"
    fun getChatInstructions(): String? = _uiState.value.fullConfig?.config?.chatInstructions
    /**
     * The defaults are 200 for input size and 300 for response size while no config value is
     * present.
     */
    fun getMaxInputSize(): Int = _uiState.value.fullConfig?.config?.maxInputSize ?: 200
    fun getMaxResponseSize(): Int = _uiState.value.fullConfig?.config?.maxResponseSize ?: 300
    /**
     * Because getWidgetType defaults to "chat", chat reports enabled and voice disabled before
     * initialization.
     */
    fun isVoiceEnabled(): Boolean = getWidgetType().equals("voice", ignoreCase = true)
    fun isChatEnabled(): Boolean = getWidgetType().equals("chat", ignoreCase = true)
    /**
     * Without a config, only the "inbound" direction is reported.
     */
    fun getCallDirections(): List<String> = _uiState.value.fullConfig?.config?.callDirection ?: listOf("inbound")
    fun getInboundInstructions(): String? = _uiState.value.fullConfig?.config?.inboundInstructions
    fun getOutboundInstructions(): String? = _uiState.value.fullConfig?.config?.outboundInstructions
    /**
     * The default is "female" when the config or its gender is null.
     */
    fun getGender(): String = _uiState.value.fullConfig?.gender ?: "female"
}
