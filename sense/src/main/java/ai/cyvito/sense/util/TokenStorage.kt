package ai.cyvito.sense.util

import ai.cyvito.sense.data.auth.AuthData
import android.content.Context
import com.google.gson.Gson

/**
 * The widget token, its session id and expiry, kept per app id as AuthData JSON in
 * SharedPreferences, so every instance in the process reads the same state.
 */
class TokenStorage(private val context: Context) {

    // Looked up on each use: the platform hands every caller the same cached instance.
    private val prefs get() = context.getSharedPreferences("cyvito_sense_auth", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * This is the key for every read and write, so setAppId must run first. Each app id keeps its
     * own entry.
     */
    private var appId = ""

    fun setAppId(appId: String) {
        this.appId = appId
    }

    private fun read(): AuthData? = prefs.getString(appId, null)?.let { gson.fromJson(it, AuthData::class.java) }

    fun getToken(): String? = read()?.token

    fun getSessionId(): String? = read()?.sessionId

    /** True when no token is stored, or its expiresAt (epoch ms) has passed. */
    fun isExpired(): Boolean = (read()?.expiresAt ?: 0L) <= System.currentTimeMillis()

    fun saveToken(token: String, sessionId: String, expiresAt: Long) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs.edit().putString(appId, gson.toJson(AuthData(token, sessionId, expiresAt))).apply()
    }

    fun clear() {
        prefs.edit().remove(appId).apply()
    }
}
