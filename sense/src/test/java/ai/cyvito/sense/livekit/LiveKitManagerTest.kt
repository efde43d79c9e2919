/*
 * Tests LiveKitManager's call lifecycle against the shared Backend server and the LiveKit classes
 * on the test classpath: connecting with and without permission, the duration timer, microphone
 * toggling, hang-up, hang-up while connecting, and backend failures. setUp initializes the SDK for
 * the voice app so managers find a token and config, builds a fresh activity, then clears the
 * server's request log so counts cover only the test body. Replies land on the main looper, so
 * tests drive it through idleUntil or shadow idle calls.
 */
package ai.cyvito.sense.livekit

import ai.cyvito.sense.Backend
import ai.cyvito.sense.TENANT
import ai.cyvito.sense.VOICE_APP
import ai.cyvito.sense.idleUntil
import ai.cyvito.sense.widget.CyvitoSenseSdk
import android.os.Looper
import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveKitManagerTest {
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        // getOrThrow turns a failed initialization into a setUp failure instead of a confusing
        // later assertion.
        runBlocking { CyvitoSenseSdk.initialize(Backend.context, TENANT, VOICE_APP).getOrThrow() }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Backend.server.requests.clear()
    }

    private fun manager(appId: String = VOICE_APP) = LiveKitManager(activity, activity, TENANT, appId)

    /**
     * Counts requests to the voice-initiate endpoint, which each real connect attempt reaches.
     */
    private fun voiceRequests() = Backend.server.requests.count { "widget-voice/initiate" in it }

    /** The timer reads the wall clock and ticks on the main looper: both move on by a second. */
    private fun aSecondPasses() {
        Thread.sleep(1000)
        // The sleep moves the wall clock the timer reads, and idleFor moves the looper's clock so
        // the one-second tick fires; together they take 00:00 to 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun LiveKitManager.connectAndSettle() {
        connectToLiveKit(hasPermissions = true)
        // Waits only for Connecting to end, so it returns on Connected and on Error alike.
        idleUntil { connectionState.value != ConnectionState.Connecting }
    }

    @Test
    fun withoutPermissionItStaysIdleAndAsksNothing() {
        val manager = manager()

        manager.connectToLiveKit(hasPermissions = false)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ConnectionState.Idle, manager.connectionState.value)
        assertEquals(0, voiceRequests())
    }

    @Test
    fun aCallConnectsWithTheMicrophoneOnAndCountsItsDuration() {
        val manager = manager()

        manager.connectToLiveKit(hasPermissions = true)
        // Connecting is set synchronously, before any network reply.
        assertEquals(ConnectionState.Connecting, manager.connectionState.value)
        idleUntil { manager.connectionState.value != ConnectionState.Connecting }

        assertEquals(ConnectionState.Connected, manager.connectionState.value)
        assertTrue(manager.isMicrophoneEnabled.value)
        assertTrue(manager.getCurrentMicrophoneState())
        assertEquals("00:00", manager.callDuration.value)
        aSecondPasses()
        assertEquals("00:01", manager.callDuration.value)

        // A second connect while already connected must not start another call, so the request
        // count stays at 1.
        manager.connectToLiveKit(hasPermissions = true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, voiceRequests())
    }

    @Test
    fun toggleMicrophoneTurnsTheTrackOffAndOn() = runBlocking {
        val manager = manager()
        // With no call, toggleMicrophone returns false.
        assertFalse("not connected", manager.toggleMicrophone())
        manager.connectAndSettle()

        // The return value is the new microphone state: on to off gives false, and off to on gives
        // true.
        assertFalse(manager.toggleMicrophone())
        assertFalse(manager.getCurrentMicrophoneState())
        assertTrue(manager.toggleMicrophone())
        assertTrue(manager.getCurrentMicrophoneState())
    }

    @Test
    fun disconnectEndsTheCall() {
        val manager = manager()
        manager.connectAndSettle()
        aSecondPasses()
        assertEquals("00:01", manager.callDuration.value)

        manager.disconnect()

        assertEquals(ConnectionState.Idle, manager.connectionState.value)
        assertFalse(manager.isMicrophoneEnabled.value)
        assertFalse(manager.getCurrentMicrophoneState())
        assertEquals("00:00", manager.callDuration.value)
    }

    @Test
    fun hangingUpWhileConnectingLeavesTheCallEnded() {
        val manager = manager()

        manager.connectToLiveKit(hasPermissions = true)
        // Hangs up right after the request leaves. Fifty rounds of idle plus a 20 ms sleep, about
        // a second, let the late reply arrive without reviving the call.
        manager.disconnect()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals(ConnectionState.Idle, manager.connectionState.value)
        assertFalse(manager.getCurrentMicrophoneState())
        assertEquals("00:00", manager.callDuration.value)
    }

    @Test
    fun anUnreachableBackendGivesTheConfiguredFallbackAndAllowsARetry() {
        val manager = manager()
        // Stopping the server makes the connect fail on the network. finally restarts it on the
        // same port, so later tests still have a backend even if this one throws.
        Backend.stop()
        try {
            manager.connectAndSettle()
        } finally {
            Backend.start()
        }
        // This text is the fallbackMessage from the voice app's full config, as CyvitoSenseSdkTest
        // checks.
        assertEquals(ConnectionState.Error("Ava can't take the call right now. Please try again."), manager.connectionState.value)

        manager.connectAndSettle()

        assertEquals(ConnectionState.Connected, manager.connectionState.value)
    }

    @Test
    fun aRefusedCallWithoutAFullConfigGivesTheGenericMessage() {
        // Reflection nulls the SDK's static fullConfig, so no configured fallback message exists.
        CyvitoSenseSdk::class.java.getDeclaredField("fullConfig").apply { isAccessible = true }.set(null, null)
        // The token was issued for the voice app, so the server answers this app's voice request
        // with 401.
        val manager = manager(appId = "no-such-app")

        manager.connectAndSettle()

        assertEquals(ConnectionState.Error("Unable to connect. Please try again."), manager.connectionState.value)
        // One request plus one retry after the 401, then the generic message.
        assertEquals("the 401 is retried once", 2, voiceRequests())
    }
}
