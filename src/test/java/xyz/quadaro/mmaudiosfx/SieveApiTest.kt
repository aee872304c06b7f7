/*
 * Checks the Sieve client against a MockWebServer. A push must reach /v2/push with the key in the
 * X-API-Key header and the inputs serialized under snake_case names. A status poll must parse
 * outputs that carry either their own url or a nested data list. Records logged under
 * OkHttpClient's logger name are captured, so the test can show that neither the key nor the
 * prompt appears in them.
 */
package xyz.quadaro.mmaudiosfx

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class SieveApiTest {
    private val server = MockWebServer()

    @Before
    fun startServer() = server.start(18765)

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun pushSendsInputsAndKeyThenStatusReadsOutputs() = runBlocking {
        val logs = StringBuilder()
        // Collects every record published to the logger named after OkHttpClient; the handler is
        // added inside the test, so it only sees this test's traffic and later records.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logs.append(record.message).append('\n') }
            override fun flush() {}
            override fun close() {}
        })
        server.enqueue(MockResponse().setBody("""{"id":"job-1","status":"queued"}"""))
        val inputs = SieveInputs(FileUrl("https://files.example/clips.zip"), "rain on a roof", "music")
        val pushed = RetrofitClient.sieveApi.pushJob("secret-key", SievePushRequest("mmaudio", inputs)).body()!!
        assertEquals("job-1", pushed.id)

        val request = server.takeRequest()
        assertEquals("/v2/push", request.path)
        assertEquals("secret-key", request.getHeader("X-API-Key"))
        assertFalse(logs.contains("secret-key"))
        assertFalse(logs.contains("rain on a roof"))
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        assertEquals("mmaudio", body["function"].asString)
        val sent = body["inputs"].asJsonObject
        assertEquals("https://files.example/clips.zip", sent["zip_file"].asJsonObject["url"].asString)
        assertEquals("rain on a roof", sent["prompt"].asString)
        assertEquals("music", sent["negative_prompt"].asString)
        // SieveInputs was built with three arguments, so duration 12 and cfg_strength 4.5 must
        // come from its defaults.
        assertEquals(12, sent["duration"].asInt)
        assertEquals(4.5, sent["cfg_strength"].asDouble, 0.0)

        server.enqueue(MockResponse().setBody(
            """{"id":"job-1","status":"finished","outputs":[{"url":"https://o/1.wav"},{"data":[{"url":"https://o/2.wav"}]}]}"""
        ))
        val status = RetrofitClient.sieveApi.getJobStatus("secret-key", "job-1").body()!!
        assertEquals("/v2/jobs/job-1", server.takeRequest().path)
        assertEquals("finished", status.status)
        assertEquals("https://o/1.wav", status.outputs!![0].url)
        // The second output has no url of its own; its url is read from data[0].
        assertEquals("https://o/2.wav", status.outputs[1].data!![0].url)

        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 comes back as an unsuccessful Response rather than as a thrown exception.
        assertFalse(RetrofitClient.sieveApi.getJobStatus("secret-key", "nope").isSuccessful)
    }
}
