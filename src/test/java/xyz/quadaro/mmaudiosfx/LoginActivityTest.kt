/*
 * Drives LoginActivity under Robolectric against a MockWebServer and checks both the status text
 * it ends on and what the server received. The login helper fills both fields, clicks, and polls
 * until the text leaves "Logging in...". Each test queues one mock response per expected request,
 * in order.
 */
package xyz.quadaro.mmaudiosfx

import android.os.Looper.getMainLooper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = MockWebServer()

    @Before
    fun startServer() = server.start(18765)

    @After
    fun stopServer() = server.shutdown()

    private fun login(username: String, password: String): String {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        val status = activity.findViewById<TextView>(R.id.tvLoginStatus)
        // Up to 200 rounds of main-looper idling and a 25 ms real sleep, about five seconds,
        // because the request finishes on an IO thread and posts its result to the main looper; if
        // nothing changes, "Logging in..." is returned and the assertion shows it.
        for (i in 0 until 200) {
            shadowOf(getMainLooper()).idle()
            if (status.text.toString() != "Logging in...") break
            Thread.sleep(25)
        }
        return status.text.toString()
    }

    @Test
    fun loginShowsTheBackendsMessage() {
        server.enqueue(MockResponse().setBody("""{"message":"Welcome, demo!","user_id":1,"success":true}"""))
        assertEquals("Welcome, demo!", login("demo", "demo123"))
        assertEquals("username=demo&password=demo123", server.takeRequest().body.readUtf8())
    }

    @Test
    fun refusalAndEmptyFieldsAreReported() {
        server.enqueue(MockResponse().setBody("""{"message":"Invalid user name or password.","user_id":null,"success":false}"""))
        assertEquals("Invalid user name or password.", login("demo", "wrong"))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("Login Failed. Server Error 500", login("demo", "demo123"))
        assertEquals("Please enter user name and password.", login("demo", ""))
        // Only two requests arrive because the empty password is rejected before any call is made.
        assertEquals(2, server.requestCount)
    }
}
