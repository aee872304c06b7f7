/*
 * Starts SplashActivity under Robolectric and prints each change of its status text and the first
 * activity it starts; nothing is asserted.
 */
package xyz.quadaro.mmaudiosfx

import android.os.Looper.getMainLooper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start (see README): runs the launcher for a few seconds and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val status = splash.findViewById<TextView>(R.id.tvSplashStatus)
        var shown = ""
        // Fifty rounds of 100 ms of looper time plus 100 ms of real sleep give about ten seconds;
        // the sleep lets the background network work finish, since idling only advances the looper
        // clock.
        repeat(50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            if (status.text.toString() != shown) {
                shown = status.text.toString()
                println("Splash: $shown")
            }
            val next = shadowOf(splash).nextStartedActivity
            if (next != null) {
                println("Opened: ${next.component?.className ?: next}")
                return
            }
            Thread.sleep(100)
        }
    }
}
