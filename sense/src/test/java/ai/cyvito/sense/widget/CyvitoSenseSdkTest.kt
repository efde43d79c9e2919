/*
 * Tests CyvitoSenseSdk's static entry points against the shared Backend server: authentication and
 * config loading, visitor metadata, clearing auth data, token reuse and renewal on 401 or expiry.
 * Each test starts with empty token storage, the cyvito_sense_auth preferences TokenStorage uses,
 * and an empty request log, so counts and sequences cover only that test. Assertions mostly read
 * what the server recorded, the sessions with their token requests and stored metadata. SDK state
 * is reset through isInitialized or reflection where a test needs it.
 */
package ai.cyvito.sense.widget

import ai.cyvito.sense.Backend
import ai.cyvito.sense.CHAT_APP
import ai.cyvito.sense.TENANT
import ai.cyvito.sense.VOICE_APP
import ai.cyvito.sense.data.auth.UserMetadata
import ai.cyvito.sense.repository.AuthRepository
import ai.cyvito.sense.util.TokenStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CyvitoSenseSdkTest {
    private val context = Backend.context
    private val server get() = Backend.server

    @Before
    fun clearTokens() {
        // commit writes synchronously; the 0 is MODE_PRIVATE.
        context.getSharedPreferences("cyvito_sense_auth", 0).edit().clear().commit()
        server.requests.clear()
    }

    private fun tokenRequests() = server.requests.count { it.contains("mobile-widget-token") }

    @Test
    fun initializeAuthenticatesAndLoadsTheWidgetsConfig() = runBlocking {
        val config = CyvitoSenseSdk.initialize(context, TENANT, VOICE_APP).getOrThrow()

        assertEquals(WidgetConfig(appId = VOICE_APP, tenantId = TENANT), config)
        // Storage was emptied, so this initialize requested a new token and created the last
        // session.
        val request = server.sessions().last().tokenRequest
        assertEquals(context.packageName, request["bundle_id"].asString)
        assertEquals("android", request["platform"].asString)
        assertTrue(request["device_info"].asJsonObject.has("model"))
        assertEquals("voice", CyvitoSenseSdk.getWidgetType())
        assertEquals("#1E6B52", CyvitoSenseSdk.getPrimaryColor())
        assertEquals("Ava", CyvitoSenseSdk.getAgentName())
        // The same fallbackMessage is what LiveKitManagerTest expects when a call fails.
        assertEquals("Ava can't take the call right now. Please try again.", CyvitoSenseSdk.getFullConfig().config.fallbackMessage)
    }

    @Test
    fun initializeWithAnUnknownAppFails() = runBlocking {
        val result = CyvitoSenseSdk.initialize(context, TENANT, "no-such-app")

        // The server refuses the token request for an unknown tenant and app pair with 404.
        assertTrue(result.exceptionOrNull()!!.message!!.startsWith("Authentication failed: HTTP 404"))
    }

    @Test
    fun initializeWithUserMetadataStoresTheVisitor() = runBlocking {
        val visitor = UserMetadata(name = "Ada", email = "ada@example.org", customFields = mapOf("plan" to "gold"))

        val config = CyvitoSenseSdk.initializeWithUserMetadata(context, TENANT, CHAT_APP, visitor).getOrThrow()

        assertEquals(CHAT_APP, config.appId)
        val session = server.sessions().last()
        assertEquals("Ada", session.visitorMetadata!!["name"].asString)
        assertEquals("gold", session.visitorMetadata!!["custom_fields"].asJsonObject["plan"].asString)
        assertEquals("Max", CyvitoSenseSdk.getAgentName())
        // No log line may contain the visitor's email or the issued token.
        assertEquals("the visitor and the token stay out of the log", emptyList<String>(),
            ShadowLog.getLogs().map { it.msg }.filter { "ada@example.org" in it || session.token in it })
    }

    @Test
    fun initializeWithUserMetadataResultSendsTheVisitorInTheTokenRequest() = runBlocking {
        val visitor = UserMetadata(name = "Grace", phone = "+44 20 7946 0000")

        // Mind the argument order: the flag, the metadata and the context come first, then the app
        // id before the tenant.
        val config = initializeWithUserMetadataResult(false, visitor, context, CHAT_APP, TENANT).getOrThrow()

        assertEquals(TENANT, config.tenantId)
        // The visitor travels inside the token request as user_metadata.
        assertEquals("Grace", server.sessions().last().tokenRequest["user_metadata"].asJsonObject["name"].asString)
        assertEquals("chat", CyvitoSenseSdk.getWidgetType())
    }

    @Test
    fun storeVisitorMetadataAnswersWithTheBackendsMessage() = runBlocking {
        // Resets the flag so storeVisitorMetadata sees an uninitialized SDK, whatever earlier
        // tests left.
        CyvitoSenseSdk.isInitialized = false
        val early = CyvitoSenseSdk.storeVisitorMetadata(UserMetadata(name = "Early"))
        assertEquals("CyvitoSenseSdk is not initialized. Call initialize() first.", early.exceptionOrNull()!!.message)
        // Nulls the repository and calls init, which sets only the config: storing still fails, so
        // init alone is not enough.
        CyvitoSenseSdk::class.java.getDeclaredField("visitorMetadataRepository").apply { isAccessible = true }.set(null, null)
        CyvitoSenseSdk.init(WidgetConfig(appId = VOICE_APP, tenantId = TENANT))
        val afterInitOnly = CyvitoSenseSdk.storeVisitorMetadata(UserMetadata(name = "Early"))
        assertEquals("CyvitoSenseSdk is not initialized. Call initialize() first.", afterInitOnly.exceptionOrNull()!!.message)

        CyvitoSenseSdk.initialize(context, TENANT, VOICE_APP).getOrThrow()
        val result = CyvitoSenseSdk.storeVisitorMetadata(UserMetadata(email = "late@example.org"))

        // The returned string is the message field of the server's reply.
        assertEquals("Visitor metadata stored", result.getOrThrow())
        assertEquals("late@example.org", server.sessions().last().visitorMetadata!!["email"].asString)
    }

    @Test
    fun clearAuthDataMakesTheNextInitializeAuthenticateAgain() = runBlocking {
        CyvitoSenseSdk.isInitialized = false
        // When uninitialized, clearAuthData throws IllegalStateException, whereas
        // storeVisitorMetadata returns a failed Result.
        assertThrows(IllegalStateException::class.java) { CyvitoSenseSdk.clearAuthData() }

        CyvitoSenseSdk.initialize(context, TENANT, VOICE_APP).getOrThrow()
        CyvitoSenseSdk.initialize(context, TENANT, VOICE_APP).getOrThrow()
        assertEquals("an unexpired token is reused", 1, tokenRequests())

        CyvitoSenseSdk.clearAuthData()
        // A fresh AuthRepository reads the same shared preferences, so null shows the token is
        // gone.
        assertEquals(null, AuthRepository(context).getToken())
        CyvitoSenseSdk.initialize(context, TENANT, VOICE_APP).getOrThrow()
        assertEquals(2, tokenRequests())
    }

    @Test
    fun aTokenTheBackendForgotIsReplacedOnceOn401() = runBlocking {
        CyvitoSenseSdk.initialize(context, TENANT, CHAT_APP).getOrThrow()
        val forgotten = AuthRepository(context).getToken()
        Backend.stop()
        // Restarting drops the server's in-memory sessions, so the stored token, still unexpired
        // locally, is now unknown to it.
        Backend.start()

        val result = CyvitoSenseSdk.initialize(context, TENANT, CHAT_APP)

        assertTrue(result.isSuccess)
        // Only the method of each request is compared: exactly one POST, the new token request,
        // follows the first GET.
        assertEquals(listOf("GET", "POST", "GET", "GET"), Backend.server.requests.map { it.substringBefore(' ') })
        assertNotEquals(forgotten, AuthRepository(context).getToken())
    }

    @Test
    fun getValidTokenRefreshesAnExpiredToken() = runBlocking {
        CyvitoSenseSdk.initialize(context, TENANT, VOICE_APP).getOrThrow()
        // Saves an expiresAt 1 ms in the past; TokenStorage treats expiresAt <= now as expired.
        TokenStorage(context).apply { setAppId(VOICE_APP) }.saveToken("stale", "old-session", System.currentTimeMillis() - 1)

        val token = AuthRepository(context).getValidToken()

        assertNotEquals("stale", token)
        // The refreshed token is the newest one the server issued.
        assertEquals(server.sessions().last().token, token)
    }
}
