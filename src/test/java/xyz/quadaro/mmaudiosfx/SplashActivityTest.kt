/*
 * Exercises SplashActivity's startup paths under Robolectric, with a MockWebServer answering the
 * version check. The paths are up to date, maintenance, server error, no connection, a newer
 * version that is downloaded and handed to the installer, a failed or cancelled download, the back
 * button, and the version comparison. Each test starts through launch(), which queues the version
 * response first and waits until some status is shown. Downloads are driven through the shadow
 * DownloadManager.
 */
package xyz.quadaro.mmaudiosfx

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val server = MockWebServer()
    /**
     * Every launched controller is kept so stopServer can pause, stop and destroy each one before
     * the server shuts down.
     */
    private val controllers = mutableListOf<ActivityController<SplashActivity>>()

    @Before
    fun startServer() = server.start(18765)

    @After
    fun stopServer() {
        controllers.forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    /**
     * Builds the version JSON with a fixed message and a download_url on the mock server's own
     * port.
     */
    private fun version(latest: String, maintenance: Boolean = false) = MockResponse().setBody(
        """{"latest_version":"$latest","maintenance_mode":$maintenance,""" +
            """"maintenance_message":"Back at noon","download_url":"http://127.0.0.1:18765/app.apk"}"""
    )

    private fun launch(response: MockResponse): SplashActivity {
        server.enqueue(response)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        controllers += controller
        val splash = controller.get()
        // A non-empty status means the version response has been handled; tests then read the
        // status it settled on.
        waitFor { status(splash).isNotEmpty() }
        return splash
    }

    /**
     * Idles the main looper and sleeps 25 ms of real time, up to 200 times or about five seconds,
     * because the network result arrives from another thread; the test fails if the condition
     * never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not met")
    }

    private fun status(splash: SplashActivity) = splash.findViewById<TextView>(R.id.tvSplashStatus).text.toString()

    private fun assertLoginOpensAfterOneSecond(splash: SplashActivity) {
        // Advancing the looper clock by one second must start LoginActivity and leave the splash
        // finishing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    private fun downloads(splash: SplashActivity) = shadowOf(splash.getSystemService(DownloadManager::class.java))

    @Test
    fun upToDateStartsAndOpensLogin() {
        val splash = launch(version("1.0.0"))
        assertEquals("Starting...", status(splash))
        assertLoginOpensAfterOneSecond(splash)
    }

    @Test
    fun maintenanceShowsTheMessageWithoutProgressBars() {
        val splash = launch(version("2.0.0", maintenance = true))
        assertTrue(status(splash).endsWith("Back at noon"))
        assertEquals(View.GONE, splash.findViewById<ProgressBar>(R.id.progressBarLoading).visibility)
        assertEquals(View.GONE, splash.findViewById<ProgressBar>(R.id.progressBarDownload).visibility)
    }

    @Test
    fun serverErrorOrNoConnectionStartsOffline() {
        val failed = launch(MockResponse().setResponseCode(500))
        assertEquals("Server Error. Starting Offline...", status(failed))
        assertLoginOpensAfterOneSecond(failed)

        val offline = launch(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        assertEquals("Connection Failed. Starting Offline...", status(offline))
        assertLoginOpensAfterOneSecond(offline)
    }

    @Test
    fun newerVersionDownloadsShowsProgressAndInstalls() {
        val splash = launch(version("1.0.1"))
        assertEquals("Downloading Update v1.0.1...", status(splash))
        // The first queued download must use download_url, and its file name must carry the
        // version, as in update_v1.0.1.apk.
        val request = shadowOf(downloads(splash).getRequest(0))
        assertEquals("http://127.0.0.1:18765/app.apk", request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/Download/update_v1.0.1.apk"))

        request.setStatus(DownloadManager.STATUS_RUNNING)
        request.setTotalSize(200)
        request.setBytesSoFar(50)
        val percent = splash.findViewById<TextView>(R.id.tvDownloadPercent)
        // With 50 of 200 bytes done, the text must read 25%, since 50 × 100 / 200 = 25.
        waitFor { percent.text.toString() == "25%" }

        // Success must show the installing status, finish the splash, and start an APK view intent
        // whose content URI uses the app's provider authority.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        waitFor { splash.isFinishing }
        assertEquals("Download Complete. Installing...", status(splash))
        val install = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().matches(Regex("content://xyz.quadaro.mmaudiosfx.provider/.*/update_v1.0.1.apk")))
    }

    @Test
    fun updateFailsOnInvalidVersionOrFailedDownload() {
        // A version containing slashes and dots is refused before any download is queued.
        val invalid = launch(version("2/../../x"))
        assertEquals("Update Failed. Invalid version.", status(invalid))
        assertEquals(0, downloads(invalid).requestCount)

        val failed = launch(version("1.0.2"))
        shadowOf(downloads(failed).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED)
        waitFor { status(failed) == "Update Failed. Please check internet." }

        val cancelled = launch(version("1.0.3"))
        // Removing the download with id 1 must be reported as a cancel.
        cancelled.getSystemService(DownloadManager::class.java).remove(1)
        waitFor { status(cancelled) == "Update Cancelled." }
    }

    @Test
    fun backStaysWhileUpdatingElseCloses() {
        val updating = launch(version("1.0.1"))
        // While a download is running, back only shows a toast and the activity stays open; in
        // maintenance mode, back finishes it.
        updating.onBackPressedDispatcher.onBackPressed()
        assertEquals("Updating... Please wait", ShadowToast.getTextOfLatestToast())
        assertFalse(updating.isFinishing)

        val maintenance = launch(version("1.0.0", maintenance = true))
        maintenance.onBackPressedDispatcher.onBackPressed()
        assertTrue(maintenance.isFinishing)
    }

    @Test
    fun isUpdateAvailableComparesNumericPartsThenText() {
        // Built without setup(), so onCreate never runs and no version request is made; only the
        // comparison is called.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).get()
        assertTrue(splash.isUpdateAvailable("1.0.0", "1.0.1"))
        // Parts are compared as numbers, so 10 beats 9 even though "10" sorts before "9" as text.
        assertTrue(splash.isUpdateAvailable("1.9.9", "1.10.0"))
        assertFalse(splash.isUpdateAvailable("1.0.1", "1.0.0"))
        // A shorter latest version that matches every part it has, such as 1.0 against 1.0.0, is
        // not an update. An extra part on the latest side, whether 1 or beta, makes it one.
        assertFalse(splash.isUpdateAvailable("1.0.0", "1.0"))
        assertTrue(splash.isUpdateAvailable("1.0", "1.0.0.1"))
        assertTrue(splash.isUpdateAvailable("1.1", "1.1.beta"))
        assertFalse(splash.isUpdateAvailable("1.1.beta", "1.1"))
    }
}
