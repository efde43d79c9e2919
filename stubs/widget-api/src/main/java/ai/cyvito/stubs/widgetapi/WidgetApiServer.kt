/*
 * Stand-in for the SDK's widget backend, which can't be had here: the four endpoints that the SDK
 * calls, on the JDK's HttpServer, with widgets read from widgets.json. Tokens live in memory until
 * they expire or the server restarts.
 */
package ai.cyvito.stubs.widgetapi

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

class WidgetApiServer(
    port: Int = 0,
    private val tokenLifetimeSeconds: Int = 3600,
    private val liveKitUrl: String = "ws://127.0.0.1:7880",
) {
    /** What a token was issued for, and what the SDK sent under it. */
    class Session(
        val token: String,
        val sessionId: String,
        val tenantId: String,
        val appId: String,
        val expiresAt: Long,
        val tokenRequest: JsonObject,
    ) {
        @Volatile var visitorMetadata: JsonObject? = null
    }

    private val gson = Gson()
    private val widgets: List<JsonObject> = javaClass.getResourceAsStream("/widgets.json")!!.reader().use {
        JsonParser.parseReader(it).asJsonArray.map { widget -> widget.asJsonObject }
    }
    private val sessions: MutableMap<String, Session> = Collections.synchronizedMap(LinkedHashMap())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** "METHOD path" of each request served, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Sessions in the order they were issued; the requests they carry are what the SDK sent. */
    fun sessions(): List<Session> = synchronized(sessions) { sessions.values.toList() }

    fun start(): WidgetApiServer = apply {
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
            exchange.use { respond(it, route(it)) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path.trim('/').split('/')
        val method = exchange.requestMethod
        return when {
            method == "POST" && path.size == 4 && path[0] == "v1" && path[2] == "mobile-widget-token" ->
                issueToken(path[1], path[3], JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject)
            method == "GET" && path.size == 4 && path[0] == "v1" && path[2] == "widget-config" ->
                withSession(exchange, path[1], path[3]) { widget(path[1], path[3])!! }
            method == "GET" && path.size == 5 && path[0] == "v1" && path[2] == "widget-voice" && path[3] == "initiate" ->
                withSession(exchange, path[1], path[4]) { voiceRoom(it, exchange.requestURI.query.orEmpty()) }
            method == "POST" && path == listOf("v1", "mobile-widget-visitor-metadata") ->
                withSession(exchange, null, null) { storeMetadata(it, JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject) }
            else -> 404 to error("Not found")
        }
    }

    private fun widget(tenantId: String, appId: String) = widgets.firstOrNull {
        it["tenant_id"].asString == tenantId && it["app_id"].asString == appId
    }

    private fun issueToken(tenantId: String, appId: String, request: JsonObject): Pair<Int, Any> {
        widget(tenantId, appId) ?: return 404 to error("Unknown widget $tenantId/$appId")
        val session = Session(
            token = UUID.randomUUID().toString().replace("-", ""),
            sessionId = UUID.randomUUID().toString(),
            tenantId = tenantId,
            appId = appId,
            expiresAt = System.currentTimeMillis() + tokenLifetimeSeconds * 1000L,
            tokenRequest = request,
        )
        sessions[session.token] = session
        return 200 to mapOf(
            "token" to session.token,
            "session_id" to session.sessionId,
            "expires_in" to tokenLifetimeSeconds,
            "platform" to request["platform"]?.asString,
        )
    }

    /** Runs [answer] for a live Bearer token issued for this tenant and app (any, where null). */
    private fun withSession(exchange: HttpExchange, tenantId: String?, appId: String?, answer: (Session) -> Any): Pair<Int, Any> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = token?.let { sessions[it] }
            ?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?.takeIf { tenantId == null || (it.tenantId == tenantId && it.appId == appId) }
            ?: return 401 to error("Missing, unknown or expired token")
        return 200 to answer(session)
    }

    private fun voiceRoom(session: Session, query: String): Map<String, Any> {
        val direction = if ("outbound=true" in query.split('&')) "outbound" else "inbound"
        val participantToken = UUID.randomUUID().toString()
        return mapOf(
            "serverUrl" to liveKitUrl,
            "roomName" to "$direction-${session.appId}-${UUID.randomUUID()}",
            "participantToken" to participantToken,
            "participantName" to "visitor-${session.sessionId.take(8)}",
            "sessionId" to session.sessionId,
            "transport" to "websocket",
            "url" to liveKitUrl,
            "token" to participantToken,
        )
    }

    private fun storeMetadata(session: Session, metadata: JsonObject): Map<String, Any> {
        session.visitorMetadata = metadata
        return mapOf(
            "status" to "success",
            "message" to "Visitor metadata stored",
            "session_id" to session.sessionId,
            "lead_id" to UUID.randomUUID().toString(),
        )
    }

    private fun error(message: String) = mapOf("detail" to message)

    private fun respond(exchange: HttpExchange, answer: Pair<Int, Any>) {
        val body = gson.toJson(answer.second).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.first, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/** Settings: -Dport (8080), -DtokenLifetime in seconds (3600), -DlivekitUrl (ws://127.0.0.1:7880). */
fun main() {
    val server = WidgetApiServer(
        port = System.getProperty("port", "8080").toInt(),
        tokenLifetimeSeconds = System.getProperty("tokenLifetime", "3600").toInt(),
        liveKitUrl = System.getProperty("livekitUrl", "ws://127.0.0.1:7880"),
    ).start()
    println("widget-api stand-in listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
