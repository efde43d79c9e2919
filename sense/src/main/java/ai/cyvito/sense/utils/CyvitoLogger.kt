/*
 * Process-wide logging facade that passes messages to android.util.Log only while isLoggingEnabled
 * is true, tagging each one "Cyvito-<component>". The level methods d, i, w and e do the flag
 * check and build the tag. The event helpers add a prefix to the message and route it through
 * those level methods, so the flag is checked twice on their path. Logging starts off, and nothing
 * is written until a caller sets the flag.
 */
package ai.cyvito.sense.utils

import android.util.Log

object CyvitoLogger {

    private const val BASE_TAG = "Cyvito"
    /**
     * The backing field is assigned before calling i, so the enable notice passes i's own check;
     * switching logging off writes nothing.
     */
    var isLoggingEnabled: Boolean = false
        set(value) {
            field = value
            if (value) {
                i("Logger", "🔧 Cyvito SDK logging enabled - Filter logs using 'Cyvito' tag")
            }
        }

    // Convenience methods with built-in enable/disable check
    fun d(component: String, message: String) {
        if (isLoggingEnabled) {
            // Every tag becomes "Cyvito-<component>", so filtering on "Cyvito" matches all SDK
            // output.
            Log.d("$BASE_TAG-$component", message)
        }
    }

    fun i(component: String, message: String) {
        if (isLoggingEnabled) {
            Log.i("$BASE_TAG-$component", message)
        }
    }

    fun w(component: String, message: String) {
        if (isLoggingEnabled) {
            Log.w("$BASE_TAG-$component", message)
        }
    }

    fun w(component: String, message: String, throwable: Throwable) {
        if (isLoggingEnabled) {
            Log.w("$BASE_TAG-$component", message, throwable)
        }
    }

    fun e(component: String, message: String) {
        if (isLoggingEnabled) {
            Log.e("$BASE_TAG-$component", message)
        }
    }

    fun e(component: String, message: String, throwable: Throwable) {
        if (isLoggingEnabled) {
            Log.e("$BASE_TAG-$component", message, throwable)
        }
    }

    /**
     * A null statusCode adds no suffix; GET on /config with 200 logs "🌐 GET /config [200]".
     */
    fun logNetworkRequest(url: String, method: String, statusCode: Int? = null) {
        if (isLoggingEnabled) {
            val status = statusCode?.let { " [$it]" } ?: ""
            d("Network", "🌐 $method $url$status")
        }
    }

    fun logAuthEvent(event: String) {
        if (isLoggingEnabled) {
            d("Auth", "🔐 $event")
        }
    }

    fun logLiveKitEvent(event: String) {
        if (isLoggingEnabled) {
            d("LiveKit", "📞 $event")
        }
    }

    fun logWidgetEvent(event: String) {
        if (isLoggingEnabled) {
            d("Widget", "📱 $event")
        }
    }

    fun logApiEvent(event: String) {
        if (isLoggingEnabled) {
            d("API", "🔄 $event")
        }
    }

    /**
     * Plain alias, so attempts and other auth events share the "Auth" tag and the 🔐 prefix.
     */
    fun logAuthAttempt(event: String) = logAuthEvent(event)

    /**
     * take(8) keeps at most eight characters, and a null token prints as "null…".
     */
    fun logAuthSuccess(token: String?) {
        if (isLoggingEnabled) {
            // Only the start of the token is shown.
            i("Auth", "✅ Authenticated, token ${token?.take(8)}…")
        }
    }

    /**
     * Only the throwable's message text is appended, never its stack trace; a throwable with no
     * message yields "message: null".
     */
    fun logInfo(message: String, throwable: Throwable?) {
        if (isLoggingEnabled) {
            i("SDK", if (throwable != null) "$message: ${throwable.message}" else message)
        }
    }

    fun logWarning(message: String) {
        if (isLoggingEnabled) {
            w("SDK", "⚠️ $message")
        }
    }

    /**
     * Chooses the overload so a stack trace is attached only when a throwable is present.
     */
    fun logError(message: String, throwable: Throwable?) {
        if (isLoggingEnabled) {
            if (throwable != null) e("SDK", "❌ $message", throwable) else e("SDK", "❌ $message")
        }
    }

    fun logSDKInitialized(widgetType: String) {
        if (isLoggingEnabled) {
            i("SDK", "🚀 SDK initialized, widget type: $widgetType")
        }
    }

    /**
     * A null agentName is printed as "agent=null".
     */
    fun logWidgetConfig(widgetId: String, widgetType: String, primaryColor: String, agentName: String?) {
        if (isLoggingEnabled) {
            d("Widget", "🎨 Widget $widgetId: type=$widgetType, primaryColor=$primaryColor, agent=$agentName")
        }
    }

    fun logInitError(message: String) {
        if (isLoggingEnabled) {
            e("SDK", "❌ Initialization failed: $message")
        }
    }
}
