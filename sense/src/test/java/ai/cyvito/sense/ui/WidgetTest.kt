/*
 * Renders Widget() in a plain ComponentActivity against the shared Backend and checks what a user
 * sees: the voice app's call controls, the chat app's greeting and an unknown app's error. show()
 * clears the request log and calls CyvitoSenseSdk.init before setting content. Text appears only
 * after network replies, so waitFor polls the compose tree through idleUntil. NATIVE graphics mode
 * gives fillOf real pixels for checking button colours.
 */
package ai.cyvito.sense.ui

import ai.cyvito.sense.Backend
import ai.cyvito.sense.CHAT_APP
import ai.cyvito.sense.TENANT
import ai.cyvito.sense.VOICE_APP
import ai.cyvito.sense.idleUntil
import ai.cyvito.sense.widget.CyvitoSenseSdk
import ai.cyvito.sense.widget.WidgetConfig
import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    /**
     * An empty rule, because each test builds its own activity and sets the content itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun show(appId: String): ComponentActivity {
        Backend.server.requests.clear()
        CyvitoSenseSdk.init(WidgetConfig(appId = appId, tenantId = TENANT))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Widget() }
        return activity
    }

    private fun waitFor(text: String) = idleUntil {
        // Substring match, so waiting for "Ava" also succeeds on any longer text that contains it.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a click action picks the button, not the chat panel's title with the same name.
     */
    private fun agentButton(name: String) = compose.onNode(hasText(name) and hasClickAction())

    /** The colour drawn inside the button, left of its label. */
    private fun ComponentActivity.fillOf(button: SemanticsNodeInteraction): Int {
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val bounds = button.fetchSemanticsNode().boundsInWindow
        // Samples a tenth of the width in from the left edge at mid-height, on the fill rather
        // than the label. For example, bounds from x 100 to 300 sample x = 120.
        return bitmap.getPixel((bounds.left + bounds.width / 10).toInt(), bounds.center.y.toInt())
    }

    @Test
    fun aVoiceWidgetCallsItsAgentWithDurationMuteAndEnd() {
        val activity = show(VOICE_APP)
        waitFor("Ava")
        assertEquals(Color.parseColor("#1E6B52"), activity.fillOf(agentButton("Ava")))
        // Granted before the click, so VoiceWidget connects directly without a permission prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

        agentButton("Ava").performClick()
        waitFor("End")

        compose.onNodeWithText("00:00").assertExists()
        compose.onNodeWithText("Mute").performClick()
        // Muting turns the microphone off, so the button label flips to Unmute.
        waitFor("Unmute")
        compose.onNodeWithText("End").performClick()
        // After End the call is Idle again, so the agent button comes back.
        waitFor("Ava")
    }

    @Test
    fun aChatWidgetOpensItsGreeting() {
        val activity = show(CHAT_APP)
        waitFor("Max")
        assertEquals(Color.parseColor("#B3261E"), activity.fillOf(agentButton("Max")))

        agentButton("Max").performClick()

        compose.onNodeWithText("Hello! I'm Max, ask me anything about your account.").assertExists()
    }

    @Test
    fun anUnknownAppShowsTheError() {
        show("no-such-app")

        // The server answers the token request for an unknown app with 404, and the shown text
        // carries that status.
        waitFor("API initialization failed: Authentication failed: HTTP 404")
    }
}
