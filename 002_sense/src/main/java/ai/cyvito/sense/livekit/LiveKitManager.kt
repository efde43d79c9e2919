package ai.cyvito.sense.livekit

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.sense.widget.CyvitoSenseSdk
import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LiveKitManager(
    private val context: Context,
    private val activity: ComponentActivity,
    private val tenantId: String,
    private val appId: String // appId for API calls
) {
    private var room: Room? = null

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _isMicrophoneEnabled = MutableStateFlow(false)
    val isMicrophoneEnabled: StateFlow<Boolean> = _isMicrophoneEnabled.asStateFlow()

    private val _callDuration = MutableStateFlow("00:00")
    val callDuration: StateFlow<String> = _callDuration.asStateFlow()

    // Timer
    private var timerJob: Job? = null
    private var startTime: Long = 0

    // LiveKit connection details
    private var liveKitUrl: String? = null
    private var liveKitToken: String? = null

    private fun getErrorMessage(): String {
        return try {
            val fullConfig = CyvitoSenseSdk.getFullConfig()
            // Falls back to the built-in text when the configured message is null or the config
            // lookup throws.
            fullConfig.config.fallbackMessage ?: "Unable to connect. Please try again."
        } catch (e: Exception) {
            "Unable to connect. Please try again."
        }
    }

    fun connectToLiveKit(hasPermissions: Boolean) {
        if (!hasPermissions) {
            Log.e("LiveKitManager", "❌ Cannot connect - permissions not granted")
            return
        }

        // Connecting is set before the coroutine starts, so a second call made before the network
        // work finishes returns here instead of opening a second room.
        if (_connectionState.value is ConnectionState.Connecting || _connectionState.value is ConnectionState.Connected) {
            Log.w("LiveKitManager", "Already connecting or connected")
            return
        }

        try {
            _connectionState.value = ConnectionState.Connecting
            Log.d("LiveKitManager", "🔌 Connecting to LiveKit...")

            activity.lifecycleScope.launch {
                try {
                    // Fetch LiveKit connection details first
                    fetchConnectionDetails()

                    // Ensure we have the connection details
                    val url = liveKitUrl
                    val token = liveKitToken
                    // Both values must be present before a room is created; a missing one is
                    // treated the same as a failed request and ends in the Error state.
                    if (url == null || token == null) {
                        throw Exception("Failed to fetch LiveKit connection details")
                    }

                    // Create LiveKit room
                    room = LiveKit.create(context.applicationContext)

                    // Connect to the room
                    room!!.connect(url, token)

                    // Enable microphone
                    enableMicrophone()

                    // Start call duration timer
                    startTimer()

                    _connectionState.value = ConnectionState.Connected
                    // Set to true even when enableMicrophone caught and logged its own failure, so
                    // this flag may not match the real track; getCurrentMicrophoneState reads the
                    // published track instead.
                    _isMicrophoneEnabled.value = true

                    Log.d("LiveKitManager", "✅ Connected to LiveKit successfully")

                } catch (e: Exception) {
                    Log.e("LiveKitManager", "❌ Failed to connect to LiveKit", e)
                    // Any failure in fetch, room creation or connect leaves the state as Error
                    // rather than Connecting, which allows connectToLiveKit to be called again.
                    _connectionState.value = ConnectionState.Error(getErrorMessage())
                }
            }

        } catch (e: Exception) {
            Log.e("LiveKitManager", "❌ Error setting up LiveKit", e)
            _connectionState.value = ConnectionState.Error(getErrorMessage())
        }
    }

    fun disconnect() {
        try {
            Log.d("LiveKitManager", "🔌 Disconnecting from LiveKit...")

            // The timer is cancelled and the duration reset to "00:00" before the room is
            // released, so the UI stops counting even if disconnect throws.
            stopTimer()

            room?.disconnect()
            room = null

            _connectionState.value = ConnectionState.Idle
            _isMicrophoneEnabled.value = false

            Log.d("LiveKitManager", "✅ Disconnected from LiveKit")

        } catch (e: Exception) {
            Log.e("LiveKitManager", "❌ Error disconnecting", e)
        }
    }

    /**
     * Same steps as disconnect, but the catch still forces Idle and microphone off, so the state
     * never stays stuck after a failed teardown.
     */
    fun resetToIdle() {
        try {
            Log.d("LiveKitManager", "🔄 Resetting to idle state...")

            stopTimer()

            // Disconnect if still connected
            room?.disconnect()
            room = null

            // Reset all states
            _connectionState.value = ConnectionState.Idle
            _isMicrophoneEnabled.value = false

            Log.d("LiveKitManager", "✅ Reset to idle state")

        } catch (e: Exception) {
            Log.e("LiveKitManager", "❌ Error resetting to idle", e)
            _connectionState.value = ConnectionState.Idle
            _isMicrophoneEnabled.value = false
        }
    }

    suspend fun toggleMicrophone(): Boolean {
        return try {
            // Returns false both when not connected and on error, so false does not always mean
            // the microphone was turned off.
            if (_connectionState.value !is ConnectionState.Connected || room == null) {
                Log.w("LiveKitManager", "Cannot toggle microphone - not connected")
                return false
            }

            // The new value is taken from the tracked flag, not from the live track, and the flag
            // is updated only after the SDK call succeeds.
            val newState = !_isMicrophoneEnabled.value
            room!!.localParticipant.setMicrophoneEnabled(newState)
            _isMicrophoneEnabled.value = newState

            Log.d("LiveKitManager", "🎤 Microphone ${if (newState) "enabled" else "disabled"}")

            newState

        } catch (e: Exception) {
            Log.e("LiveKitManager", "❌ Error toggling microphone", e)
            false
        }
    }

    fun getCurrentMicrophoneState(): Boolean {
        return try {
            if (_connectionState.value is ConnectionState.Connected && room != null) {
                // Reads the enabled flag of the published microphone track; no publication or a
                // non-audio track counts as off.
                val audioTrack = room!!.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
                audioTrack?.enabled ?: false
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("LiveKitManager", "❌ Error checking microphone state", e)
            false
        }
    }

    private suspend fun enableMicrophone() {
        try {
            // Only reachable after the room is created; a null room means there is no microphone
            // to enable.
            if (room == null) return

            // Enable microphone - this handles creating and publishing the track
            room!!.localParticipant.setMicrophoneEnabled(true)

            Log.d("LiveKitManager", "🎤 Microphone track created and published")

        } catch (e: Exception) {
            Log.e("LiveKitManager", "❌ Error enabling microphone", e)
        }
    }

    private fun startTimer() {
        startTime = System.currentTimeMillis()
        // The timer runs on the activity's lifecycle scope, so destroying the activity stops it
        // even if disconnect is never called.
        timerJob = activity.lifecycleScope.launch {
            while (true) {
                // Elapsed time is split into whole minutes and leftover seconds, e.g. 125000 ms
                // gives 2 and 5, shown as "02:05". Minutes are not capped at 59, so an 80-minute
                // call shows "80:00".
                val elapsed = System.currentTimeMillis() - startTime
                val minutes = (elapsed / 60000).toInt()
                val seconds = ((elapsed % 60000) / 1000).toInt()
                _callDuration.value = String.format("%02d:%02d", minutes, seconds)
                // The loop ends only when the job is cancelled; without stopTimer it runs until
                // the activity's lifecycle scope is cancelled.
                delay(1000)
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
        _callDuration.value = "00:00"
    }

    private suspend fun fetchConnectionDetails() {
        try {
            ApiClient.initialize(context)
            val authApi = ApiClient.getAuthApi()
            val response = authApi.getLiveKitConnectionDetails(
                apiKey = tenantId,
                appId = appId,
                enhanceMode = false
            )

            // Store LiveKit connection details
            liveKitUrl = response.serverUrl
            liveKitToken = response.participantToken

            Log.d("LiveKitManager", "✅ Fetched LiveKit connection details")
            Log.d("LiveKitManager", "Room: ${response.roomName}")
            Log.d("LiveKitManager", "Participant: ${response.participantName}")
            Log.d("LiveKitManager", "Server URL: ${response.serverUrl}")
            Log.d("LiveKitManager", "Session ID: ${response.sessionId}")

        } catch (e: Exception) {
            Log.e("LiveKitManager", "❌ Failed to fetch LiveKit connection details", e)
            // Rethrowing lets the caller's catch move the state to Error; liveKitUrl and
            // liveKitToken keep whatever values they held before the failed fetch.
            throw e
        }
    }
}
