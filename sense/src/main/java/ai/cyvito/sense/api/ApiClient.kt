package ai.cyvito.sense.api

import ai.cyvito.sense.repository.AuthRepository
import android.content.Context
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Process-wide singleton; the first initialize call fixes the client, and later contexts are
 * ignored.
 */
object ApiClient {

    private lateinit var retrofit: Retrofit
    private var isInitialized = false

    /** The widget backend's address; set it before the first initialize to use another server. */
    var baseUrl = "https://widget-api.example/"

    fun initialize(context: Context) {
        // Repeat calls return early, so the auth repository and interceptors are built once.
        if (isInitialized) return

        val authRepository = AuthRepository(context)

        // Custom logging interceptor that prints each request and response line and header
        val loggingInterceptor = HttpLoggingInterceptor { message ->
            Log.d("WidgetSDK-HTTP", message)
        }.apply {
            // HEADERS level leaves out the bodies, which carry tokens and the visitor's details.
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }

        // The logging interceptor is added before AuthInterceptor, so it sees the request without
        // the Authorization header that AuthInterceptor adds.
        val client = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(AuthInterceptor(authRepository))
            .authenticator(TokenAuthenticator(authRepository))
            .build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Set only after retrofit is assigned, so the lazy getters never read an unassigned
        // retrofit.
        isInitialized = true
    }

    /**
     * The check runs only on first access; a lazy that throws stays uncomputed and retries on the
     * next access.
     */
    val authApi: AuthApi by lazy {
        if (!isInitialized) {
            throw IllegalStateException("ApiClient must be initialized first. Call ApiClient.initialize(context)")
        }
        retrofit.create(AuthApi::class.java)
    }

    // Initializes the client if needed and returns the Retrofit instance
    fun create(context: Context): Retrofit {
        initialize(context)
        return retrofit
    }

    val widgetConfigApi: WidgetConfigApi by lazy {
        if (!isInitialized) {
            throw IllegalStateException("ApiClient must be initialized first. Call ApiClient.initialize(context)")
        }
        retrofit.create(WidgetConfigApi::class.java)
    }

    val visitorMetadataApi: VisitorMetadataApi by lazy {
        if (!isInitialized) {
            throw IllegalStateException("ApiClient must be initialized first. Call ApiClient.initialize(context)")
        }
        retrofit.create(VisitorMetadataApi::class.java)
    }
}
