/*
 * Compose UI of the widget: WidgetRoot looks up the activity-scoped WidgetViewModel, starts its
 * initialization for the given tenant and app, and picks one branch from its ui state. VoiceWidget
 * keeps one LiveKitManager per activity, tenant and app, renders from that manager's three state
 * flows and asks for RECORD_AUDIO before connecting when needed. ChatWidget only flips a local
 * saveable flag. Both draw AgentButton, whose colours come from view-model strings turned into
 * Compose colours by colorOf.
 */
package ai.cyvito.sense.ui

import ai.cyvito.sense.livekit.ConnectionState
import ai.cyvito.sense.livekit.LiveKitManager
import ai.cyvito.sense.viewmodel.WidgetViewModel
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.launch

/**
 * Initializes the widget through the hosting activity's WidgetViewModel, then shows the agent's
 * button: a voice call for a voice widget, a greeting panel for a chat widget.
 */
@Composable
fun WidgetRoot(appId: String, tenantId: String) {
    // Precondition: the composition's context must be the ComponentActivity itself; any other
    // context fails this cast.
    val activity = LocalContext.current as ComponentActivity
    // Scoped to the activity, so the same instance survives recomposition and is shared with
    // anything else that asks this provider for WidgetViewModel.
    val viewModel = remember(activity) { ViewModelProvider(activity)[WidgetViewModel::class.java] }
    // Re-runs only when tenant or app changes; recomposing with the same keys does not initialize
    // again.
    LaunchedEffect(tenantId, appId) {
        viewModel.initializeWidget(tenantId, appId)
    }
    val uiState by viewModel.uiState.collectAsState()

    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
        val error = uiState.error
        // Order matters: loading beats error, and error beats uninitialized. Voice is checked
        // before chat, so a widget enabling both shows only the call panel. An initialized widget
        // with neither enabled draws nothing.
        when {
            uiState.isLoading -> CircularProgressIndicator()
            error != null -> Text(error, color = MaterialTheme.colorScheme.error)
            !uiState.isInitialized -> Unit
            viewModel.isVoiceEnabled() -> VoiceWidget(viewModel, activity, tenantId, appId)
            viewModel.isChatEnabled() -> ChatWidget(viewModel)
        }
    }
}

@Composable
private fun AgentButton(viewModel: WidgetViewModel, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = colorOf(viewModel.getPrimaryColor()),
            contentColor = colorOf(viewModel.getCtaFontColor())
        )
    ) {
        Text(viewModel.getAgentName())
    }
}

@Composable
private fun VoiceWidget(viewModel: WidgetViewModel, activity: ComponentActivity, tenantId: String, appId: String) {
    // Keyed on activity, tenant and app, so a new manager is built only when one of them changes.
    val manager = remember(activity, tenantId, appId) { LiveKitManager(activity, activity, tenantId, appId) }
    val connection by manager.connectionState.collectAsState()
    val microphoneOn by manager.isMicrophoneEnabled.collectAsState()
    val duration by manager.callDuration.collectAsState()
    val scope = rememberCoroutineScope()
    // The prompt's answer goes straight to connectToLiveKit; LiveKitManagerTest shows that false
    // leaves the call Idle and sends no request.
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        manager.connectToLiveKit(granted)
    }

    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Copied into a local val so the smart cast to Error below works on a delegated property.
        when (val state = connection) {
            ConnectionState.Connecting -> CircularProgressIndicator()
            ConnectionState.Connected -> {
                Text(duration)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // toggleMicrophone suspends, so it runs in the composition's scope. The label
                    // follows the isMicrophoneEnabled flow, not the call's return value.
                    Button(onClick = { scope.launch { manager.toggleMicrophone() } }) {
                        Text(if (microphoneOn) "Mute" else "Unmute")
                    }
                    Button(
                        onClick = { manager.disconnect() },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) {
                        Text("End")
                    }
                }
            }
            else -> {
                // Idle and Error both show the agent button; Error also shows its message, so a
                // retry is one tap.
                if (state is ConnectionState.Error) Text(state.message, color = MaterialTheme.colorScheme.error)
                AgentButton(viewModel) {
                    val permission = Manifest.permission.RECORD_AUDIO
                    // If already granted, connect at once; otherwise the prompt's callback
                    // connects with the user's answer.
                    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                        manager.connectToLiveKit(true)
                    } else {
                        askMicrophone.launch(permission)
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatWidget(viewModel: WidgetViewModel) {
    // rememberSaveable keeps the panel open across configuration changes and activity recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (open) {
            Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 4.dp) {
                Column(Modifier.padding(16.dp)) {
                    Text(viewModel.getAgentName(), style = MaterialTheme.typography.titleMedium)
                    Text(viewModel.getGreetingMessage())
                }
            }
        }
        AgentButton(viewModel) { open = !open }
    }
}

/**
 * parseColor accepts #RRGGBB, #AARRGGBB and a few colour names and throws IllegalArgumentException
 * for anything else; a six-digit value such as #1E6B52 comes out fully opaque.
 */
private fun colorOf(hex: String) = Color(android.graphics.Color.parseColor(hex))
