/*
 * Builds Retrofit service proxies for the Flask backend, the Sieve job API and the GitHub API, all
 * on one shared OkHttpClient. Each proxy is created lazily on first access, so its base URL is
 * fixed at that moment. The Flask and Sieve base URLs can be replaced through JVM system
 * properties, but the GitHub one cannot.
 */
package xyz.quadaro.mmaudiosfx

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL_FLASK = "https://api-server.example/"
    private const val BASE_URL_SIEVE = "https://mango.sievedata.com/v2/"
    private const val BASE_URL_GITHUB = "https://api.github.com/"
    /**
     * One client serves all three proxies, so they share the header logging, the connection pool
     * and the 60-second timeouts.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .apply {
            val logging = HttpLoggingInterceptor().apply {
                // HEADERS logs no bodies, so credentials, prompts and user data stay out of the log
                level = HttpLoggingInterceptor.Level.HEADERS
                // Keep the Sieve API key out of the logs
                redactHeader("X-API-Key")
            }
            addInterceptor(logging)
        }
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // --- Flask API ---
    val backendApi: BackendApi by lazy {
        // The backend.url property is read only once, and an override must end with a slash or
        // Retrofit rejects it.
        Retrofit.Builder()
            .baseUrl(System.getProperty("backend.url", BASE_URL_FLASK))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BackendApi::class.java)
    }

    val sieveApi: SieveApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("sieve.url", BASE_URL_SIEVE))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SieveApi::class.java)
    }

    val githubApi: GithubApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL_GITHUB)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GithubApi::class.java)
    }
}
