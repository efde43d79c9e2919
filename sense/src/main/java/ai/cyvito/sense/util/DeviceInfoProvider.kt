/*
 * Collects device facts into a flat map for a token request.
 */
package ai.cyvito.sense.util

import android.content.Context
import android.os.Build

/**
 * The device_info of a token request, from android.os.Build.
 */
object DeviceInfoProvider {

    /**
     * Every value is a String except sdk_int, which is an Int. locale is the first configured
     * locale as a BCP 47 tag, e.g. en-US.
     */
    fun get(context: Context): Map<String, Any> = mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "os" to "Android",
        "os_version" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT,
        "locale" to context.resources.configuration.locales[0].toLanguageTag()
    )
}
