/*
 * Starts the app here, where no phone is: the stand-in backend and gateway on 127.0.0.1, then the
 * app from its manifest under Robolectric, sharing for run.seconds (60 unless told). Not part of
 * the test run: mvn -q test -Dtest=RunApp -Drun.seconds=60
 */
package stubs

import android.widget.Button
import com.dralevio.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val backend = StubBackend().start()
        Phone.reset()
        Phone.settings("api_url" to backend.apiUrl, "gateway_url" to backend.gatewayUrl)
        Phone.launch()
        Phone.runUntil { backend.gatewayUrl in Phone.screen }
        Phone.activity.findViewById<Button>(R.id.toggle).performClick()
        Phone.runUntil { "Connected" in Phone.screen }
        println("Relay: curl '${backend.relayUrl}<url>', e.g. curl '${backend.relayUrl}${backend.apiUrl}/api/v1/pricing'")
        println("Heartbeat: curl '${backend.apiUrl}/ping'")

        val end = System.nanoTime() + (System.getProperty("run.seconds") ?: "60").toLong() * 1_000_000_000L
        while (System.nanoTime() < end) {
            println("--- screen\n${Phone.screen}\n--- notification: ${Phone.notification}")
            repeat(100) { Phone.step() }
        }
        Phone.activity.findViewById<Button>(R.id.toggle).performClick()
        repeat(40) { Phone.step() }
        println("--- screen after stop\n${Phone.screen}\n--- notification: ${Phone.notification}")
        Phone.finish()
        backend.stop()
    }
}
