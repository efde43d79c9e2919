package ai.cyvito.sense

import ai.cyvito.sense.api.ApiClient
import ai.cyvito.stubs.widgetapi.WidgetApiServer
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.net.URI

const val TENANT = "demo-tenant"
const val VOICE_APP = "voice-app"
const val CHAT_APP = "chat-app"

/** One backend stand-in per test run: ApiClient keeps its first address for the whole process. */
object Backend {
    lateinit var server: WidgetApiServer
    /**
     * Holds 0 before the first start. Afterwards it holds the port from the server's base URL, so
     * restarts keep the base URL ApiClient already holds.
     */
    private var port = 0

    /**
     * The context ApiClient was first given. Robolectric gives each test a new application, but the
     * client's own AuthRepository keeps the first one's token storage: the SDK's jobs use it too.
     */
    val context: Context

    init {
        start()
        // Set before ApiClient.initialize, since the client keeps its first address.
        ApiClient.baseUrl = server.baseUrl
        context = ApplicationProvider.getApplicationContext<Application>()
        ApiClient.initialize(context)
    }

    /** Starts a new server on the same port: every token issued before is forgotten. */
    fun start() {
        server = WidgetApiServer(port).start()
        port = URI(server.baseUrl).port
    }

    fun stop() = server.stop()
}

/** Runs the main looper until [done], for work that comes back from the network. */
fun idleUntil(done: () -> Boolean) {
    // Ten seconds in all. Each round idles the main looper and sleeps 10 ms, so background work
    // can post its results before the next check.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
