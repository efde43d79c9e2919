/*
 * Drives ExampleActivity headlessly under Robolectric and reports how far the widget got. It
 * builds the launch intent from system properties and reads the activity-scoped WidgetViewModel,
 * the same lookup WidgetRoot makes. It then polls until the widget is ready, reports an error or
 * 20 s pass, prints a summary and renders the decor view to a PNG.
 */
package ai.cyvito.sense.example

import ai.cyvito.sense.viewmodel.WidgetViewModel
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part: runs ExampleActivity under Robolectric, lets the widget settle, prints the state
 * it reached and saves a PNG of the screen. Settings: -Dbackend, -Dtenant, -Dapp, -Dscreenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleLauncher {

    @Test
    fun launch() {
        // The backend always has a value, so the activity always overrides ApiClient.baseUrl. The
        // tenant and app defaults match the activity's own fallbacks.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_BACKEND, System.getProperty("backend", "http://127.0.0.1:8080/"))
            .putExtra(ExampleActivity.EXTRA_TENANT, System.getProperty("tenant", "demo-tenant"))
            .putExtra(ExampleActivity.EXTRA_APP, System.getProperty("app", "voice-app"))
        // setup() runs create, start and resume, so setContent has already run when this returns.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(activity)[WidgetViewModel::class.java]

        // Each pass runs main-looper work, such as network replies posted back, then sleeps so
        // background threads can progress. The loop ends at whichever comes first: ready, an
        // error, or the 20 s deadline.
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            val state = viewModel.uiState.value
        } while (!state.isInitialized && state.error == null && System.currentTimeMillis() < deadline)
        // One last idle so the final state change is drawn before the screenshot.
        shadowOf(Looper.getMainLooper()).idle()

        val state = viewModel.uiState.value
        println(
            if (state.isInitialized) "Widget ready: ${viewModel.getWidgetType()} widget, agent ${viewModel.getAgentName()}, " +
                "button ${viewModel.getPrimaryColor()} with ${viewModel.getCtaFontColor()} text"
            else "Widget not ready: ${state.error ?: "still loading"}"
        )

        val view = activity.window.decorView
        // createBitmap throws if the decor view has zero width or height. NATIVE graphics mode
        // makes draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("screenshot", "example.png"))
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")
    }
}
