/*
 * Manages one voice call at a time. connectToLiveKit fetches a server URL and participant token,
 * then creates and connects a room in the activity's lifecycleScope. It then turns the microphone
 * on, starts a once-per-second duration timer and publishes Connected. Three StateFlows expose the
 * connection state, the microphone flag and an mm:ss duration to observers. disconnect and
 * resetToIdle tear down in the same order: cancel any pending connect, stop the timer, release the
 * room, then report Idle with the microphone off.
 */
package ai.cyvito.sense.livekit

import ai.cyvito.sense.utils.CyvitoLogger
import ai.cyvito.sense.widget.CyvitoSenseSdk
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * LiveKitManager - Handles room connection and microphone control
 * 
 * - Connection lifecycle management
 * - Microphone toggle functionality
 * - Call duration tracking
 * - Error handling
 */
class LiveKitManager(
    private val context: Context,
    private val activity: ComponentActivity,
    private val tenantId: String,
    private val appId: String
) {

    /**
     * Set only inside the connect coroutine and cleared by failure, disconnect and resetToIdle, so
     * non-null means a room from the latest attempt not yet released.
     */
    private var room: Room? = null
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    
    private val _isMicrophoneEnabled = MutableStateFlow(false)
    val isMicrophoneEnabled: StateFlow<Boolean> = _isMicrophoneEnabled.asStateFlow()
    
    private val _callDuration = MutableStateFlow("00:00")
    val callDuration: StateFlow<String> = _callDuration.asStateFlow()
    
    /**
     * Both jobs run in the activity's lifecycleScope, so they also end when that lifecycle is
     * destroyed.
     */
    private var timerJob: Job? = null
    private var connectJob: Job? = null
    /**
     * Wall-clock millis taken when the timer starts; every tick measures elapsed time from it.
     */
    private var startTime: Long = 0
    
    // Connection details
    private var liveKitUrl: String? = null
    /**
     * Written only by fetchConnectionDetails and never cleared, so they hold the previous call's
     * values until the next successful fetch.
     */
    private var liveKitToken: String? = null

    /**
     * Get user-friendly error message.
     * Prefers server-provided fallback message, falls back to generic friendly message.
     */
    private fun getErrorMessage(): String {
        // A null fallbackMessage and a failure while reading the config both give the same generic
        // text.
        return try {
            CyvitoSenseSdk.getFullConfig().config.fallbackMessage ?: "Unable to connect. Please try again."
        } catch (e: Exception) {
            "Unable to connect. Please try again."
        }
    }
    
    /**
     * Connect to LiveKit room
     */
    fun connectToLiveKit(hasPermissions: Boolean) {
        // The state is left as it was, so no Error is shown for missing permissions.
        if (!hasPermissions) {
            CyvitoLogger.logWidgetEvent("Cannot connect - permissions required")
            return
        }
        
        // Repeated calls while Connecting or Connected do nothing; from Idle or Error a fresh
        // attempt starts.
        if (_connectionState.value is ConnectionState.Connecting || 
            _connectionState.value is ConnectionState.Connected) {
            return
        }
        
        try {
            // Set before the launch so that a second call made before the coroutine runs is
            // already rejected by the guard above.
            _connectionState.value = ConnectionState.Connecting
            CyvitoLogger.logWidgetEvent("Connecting to voice call...")

            // Use lifecycleScope to ensure proper coroutine scope management
            activity.lifecycleScope.launch {
                try {
                    // Fetch connection details
                    fetchConnectionDetails()
                    
                    val url = liveKitUrl
                    val token = liveKitToken
                    // Both values must be present; otherwise the exception below sends the attempt
                    // to the catch and ends in Error.
                    if (url != null && token != null) {
                        // Create and connect to room
                        room = LiveKit.create(
                            context = context.applicationContext
                        )
                        
                        // The microphone and timer steps run only after this connect returns
                        // without throwing.
                        room!!.connect(
                            url = url,
                            token = token
                        )
                        
                        // Enable microphone
                        enableMicrophone()
                        
                        // Start call timer
                        startTimer()
                        
                        // Must precede the microphone read below, because
                        // getCurrentMicrophoneState returns false unless the state is Connected.
                        _connectionState.value = ConnectionState.Connected
                        // Off after a swallowed failure: getCurrentMicrophoneState reads the
                        // track itself.
                        _isMicrophoneEnabled.value = getCurrentMicrophoneState()
                        
                        CyvitoLogger.logWidgetEvent("Voice call connected")
                        
                    } else {
                        throw Exception("Failed to fetch LiveKit connection details")
                    }
                    
                } catch (e: Exception) {
                    // A hang-up cancelled the connect: the call stays as disconnect left it.
                    if (e is CancellationException) throw e
                    CyvitoLogger.logWidgetEvent("Connection failed: ${e.message}")
                    // A room that failed to connect is released, not left for a retry to replace.
                    room?.disconnect()
                    room = null
                    _connectionState.value = ConnectionState.Error(getErrorMessage())
                }
            }.also { connectJob = it } // kept so that a hang-up can cancel a connect in flight
            
        } catch (e: Exception) {
            // Covers only failures while setting up or launching; errors inside the coroutine are
            // handled by its own catch.
            CyvitoLogger.logWidgetEvent("Setup error: ${e.message}")
            _connectionState.value = ConnectionState.Error(getErrorMessage())
        }
    }
    
    /**
     * Disconnect from LiveKit room
     */
    fun disconnect() {
        try {
            CyvitoLogger.logWidgetEvent("Disconnecting call")
            
            // Cancelling a job that has already finished has no effect, so connectJob is not
            // cleared here.
            connectJob?.cancel()
            stopTimer()
            room?.disconnect()
            room = null
            
            _connectionState.value = ConnectionState.Idle
            _isMicrophoneEnabled.value = false
            
            CyvitoLogger.logWidgetEvent("Call disconnected")
            
        } catch (e: Exception) {
            // A throw from an earlier step skips the resets above, so the state is not forced to
            // Idle here, unlike in resetToIdle.
            CyvitoLogger.logWidgetEvent("Disconnect error: ${e.message}")
        }
    }
    
    /**
     * Reset state to idle without logging, releasing the room
     */
    fun resetToIdle() {
        // Same teardown order as disconnect, without the log lines.
        try {
            connectJob?.cancel()
            stopTimer()
            room?.disconnect()
            room = null
            _connectionState.value = ConnectionState.Idle
            _isMicrophoneEnabled.value = false
        } catch (e: Exception) {
            // Force reset even if disconnect fails
            _connectionState.value = ConnectionState.Idle
            _isMicrophoneEnabled.value = false
        }
    }
    
    /**
     * Toggle microphone
     */
    suspend fun toggleMicrophone(): Boolean {
        return try {
            val currentRoom = room
            // Outside Connected, or with no room, nothing changes and false is returned, so
            // callers cannot tell "now off" from "not toggled".
            if (_connectionState.value is ConnectionState.Connected && currentRoom != null) {
                val currentState = _isMicrophoneEnabled.value
                val newState = !currentState
                
                // The flag is updated only after this call returns. If it throws, the flag keeps
                // its old value and false is returned. Example: flag true gives newState false,
                // which is both applied and returned.
                currentRoom.localParticipant.setMicrophoneEnabled(newState)
                _isMicrophoneEnabled.value = newState
                
                newState
            } else {
                false
            }
        } catch (e: Exception) {
            // CancellationException is an Exception, so a cancelled toggle also returns false here
            // instead of propagating.
            false
        }
    }
    
    /**
     * Get current microphone state from LiveKit room
     */
    fun getCurrentMicrophoneState(): Boolean {
        return try {
            val currentRoom = room
            if (_connectionState.value is ConnectionState.Connected && currentRoom != null) {
                // Reads the real track state rather than the flag; a missing publication or a
                // track that is not a LocalAudioTrack yields false.
                val trackPub = currentRoom.localParticipant
                    .getTrackPublication(Track.Source.MICROPHONE)
                val localTrack = trackPub?.track as? LocalAudioTrack
                localTrack?.enabled ?: false
            } else false
        } catch (e: Exception) {
            false
        }
    }
    
    private suspend fun enableMicrophone() {
        try {
            // With no room this does nothing.
            room?.let { currentRoom ->
                val localParticipant = currentRoom.localParticipant
                localParticipant.setMicrophoneEnabled(true)
            }
        } catch (e: Exception) {
            // A hang-up's cancel is passed on.
            if (e is CancellationException) throw e
            // Microphone failures are ignored; the call stays connected
        }
    }
    
    private fun startTimer() {
        startTime = System.currentTimeMillis()
        timerJob = activity.lifecycleScope.launch {
            while (true) {
                val elapsed = System.currentTimeMillis() - startTime
                // Example: elapsed 125400 ms gives minutes 2 and seconds 5400 / 1000 = 5, so the
                // string is "02:05". Minutes are not capped, so 6000000 ms shows "100:00".
                val minutes = (elapsed / 60000).toInt()
                val seconds = ((elapsed % 60000) / 1000).toInt()
                _callDuration.value = String.format("%02d:%02d", minutes, seconds)
                delay(1000)
            }
        }
    }
    
    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
        // Observers see the duration return to zero as soon as the call is torn down.
        _callDuration.value = "00:00"
    }
    
    private suspend fun fetchConnectionDetails() {
        try {
            // Initialize API client
            ai.cyvito.sense.api.ApiClient.initialize(context)
            
            // outbound=false: the visitor starts this voice call
            val response = ai.cyvito.sense.api.ApiClient.authApi.getLiveKitConnectionDetails(
                tenantId = tenantId,
                appId = appId,
                outbound = false
            )
            
            // Stored in fields rather than returned; connectToLiveKit reads them right after this
            // call.
            liveKitUrl = response.serverUrl
            liveKitToken = response.participantToken
            
            CyvitoLogger.logApiEvent("Voice call room configured")
        } catch (e: Exception) {
            CyvitoLogger.logApiEvent("Failed to configure voice call: ${e.message}")
            // Rethrown so that connectToLiveKit's catch turns the failure into an Error state; the
            // stored URL and token keep their old values.
            throw e
        }
    }
}
