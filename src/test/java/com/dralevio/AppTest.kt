package com.dralevio

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.dralevio.data.AppDatabase
import com.dralevio.service.SharingService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Phone
import stubs.StubBackend

/** The app's jobs, from its start, against the stand-in backend and gateway. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * 70 differs from SharingService's default of 50, so seeing it proves that the pricing call
     * reached the app.
     */
    private val backend = StubBackend(rateCentsPerGb = 70).start()
    private val http = OkHttpClient()

    /**
     * The companion counters and the database singleton outlive a test, so each test starts from a
     * reset phone.
     */
    @Before
    fun setUp() = Phone.reset()

    @After
    fun tearDown() {
        // Services are destroyed before the backend stops.
        Phone.finish()
        backend.stop()
    }

    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute()

    private fun tap(id: Int) = Phone.activity.findViewById<android.view.View>(id).performClick()

    private fun launchEnrolled() {
        Phone.settings("api_url" to backend.apiUrl, "gateway_url" to backend.gatewayUrl)
        Phone.launch()
        // Enrolment counts as done once a device ID is stored and the fetched rate is on screen.
        Phone.runUntil { Phone.setting("device_id") != null && "70 cents/GB" in Phone.screen }
    }

    @Test
    fun firstLaunchEnrolsAndShowsRate() {
        launchEnrolled()
        assertTrue(Phone.app is ProxyPoolApp)
        assertTrue("Device ID: ${Phone.setting("device_id")}" in Phone.screen)
        // 36 characters, the length of the UUID string that StubBackend issues as a token.
        assertEquals(36, Phone.setting("token")!!.length)
        assertEquals(70, SharingService.earningsRateCentsPerGb.get())
    }

    @Test
    fun failedEnrolLeavesIdEmpty() {
        // With /down in front, every API path misses the stub's routes and gets 404. The gateway
        // URL appearing shows that the screen has drawn a state.
        Phone.settings("api_url" to backend.apiUrl + "/down", "gateway_url" to backend.gatewayUrl)
        Phone.launch()
        Phone.runUntil { backend.gatewayUrl in Phone.screen }
        // The device ID line ends right after its label.
        assertTrue("Device ID: \n" in Phone.screen)
        assertNull(Phone.setting("device_id"))
    }

    @Test
    fun sharingServesRequestsAndStops() {
        val origin = MockWebServer().apply { enqueue(MockResponse().setBody("x".repeat(150_000))) }
        launchEnrolled()
        tap(R.id.toggle)
        // Waits for the exact notification of a connected session that has shared nothing yet.
        Phone.runUntil { "Connected" in Phone.screen && Phone.notification == "ProxyPool - Connected | Shared: 0.00 MB" }
        // Exactly one service intent so far: the START, which must carry the enrolled token.
        val start = Phone.handed.single()
        assertEquals(Phone.setting("token"), start.getStringExtra("token"))

        // Goes from the relay through the tunnel and SharingService to the origin and back;
        // afterwards sessionBytes holds exactly the body length.
        assertEquals("x".repeat(150_000), get(backend.relayUrl + origin.url("/page")).body!!.string())
        assertEquals(150_000L, SharingService.sessionBytes.get())
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        fun usage() = runBlocking { AppDatabase.get(Phone.app).usageLogDao().getByDate(today) }
        // 150,000 / 1,048,576 = 0.143, shown as 0.14 MB.
        Phone.runUntil { usage() != null && "Session: 0.14 MB" in Phone.screen && Phone.notification!!.endsWith("Shared: 0.14 MB") }
        assertEquals(150_000L to 1, usage()!!.let { it.bytesShared to it.requestsServed })

        // With the origin down, the fetch fails, the service sends PROXY_ERROR and the relay
        // answers 502. The ping after it shows that the tunnel stayed open.
        origin.shutdown()
        get(backend.relayUrl + origin.url("/gone")).use { assertEquals(502, it.code) }
        get(backend.apiUrl + "/ping").use { assertEquals(200, it.code) }

        tap(R.id.toggle)
        // The totals line still counts one request, so the failed request was not added.
        Phone.runUntil { "Not sharing" in Phone.screen && "0.14 MB, 1 requests" in Phone.screen }
        assertNull(Phone.notification)
        assertEquals("com.dralevio.STOP", Phone.handed.last().action)
    }

    @Test
    fun failingTotalsRefreshesLetTheConnectionGo() {
        // Nine 500 replies, more than the test consumes; only device_id and token are stored.
        val api = MockWebServer().apply { repeat(9) { enqueue(MockResponse().setResponseCode(500).setBody("down")) } }
        Phone.settings("api_url" to api.url("/").toString().trimEnd('/'), "device_id" to "d", "token" to "t")
        Phone.launch()
        Phone.runUntil { api.requestCount >= 3 }
        val summaries = List(3) { api.takeRequest() }.filter { it.path!!.endsWith("/summary") }
        // Two of the first three requests must be summaries. sequenceNumber counts requests on one
        // connection, so a value above 0 means the later summary reused a pooled connection, which
        // OkHttp allows only after the earlier failed response was closed.
        assertTrue(summaries.size == 2 && summaries.last().sequenceNumber > 0)
        api.shutdown()
    }

    @Test
    fun editedSettingsGoIntoNextStartAndRefusedTokenReEnrols() {
        launchEnrolled()
        val enrolledId = Phone.setting("device_id")
        // Each field is saved only through the Done action, as a user would confirm it.
        for ((id, text) in listOf(R.id.gateway_url to backend.gatewayUrl + "?edited", R.id.token to "edited")) {
            Phone.activity.findViewById<EditText>(id).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        tap(R.id.ip_rotation)
        Phone.runUntil { Phone.setting("token") == "edited" && Phone.setting("ip_rotation") == "true" }
        assertEquals(backend.gatewayUrl + "?edited", Phone.setting("gateway_url"))

        tap(R.id.toggle)
        Phone.runUntil { "Connected" in Phone.screen }
        // The first START carries the edited values. The gateway refuses the edited token, so the
        // app enrols again and hands over a second START with the new ID and token.
        val (first, second) = Phone.handed
        assertEquals(listOf(backend.gatewayUrl + "?edited", "edited", true),
            listOf(first.getStringExtra("gateway_url"), first.getStringExtra("token"), first.getBooleanExtra("ip_rotation", false)))
        assertTrue(second.getStringExtra("device_id") != enrolledId && second.getStringExtra("token") != "edited")
        assertEquals(second.getStringExtra("token"), Phone.setting("token"))
    }

    @Test
    fun wifiLineFollowsActiveNetwork() {
        launchEnrolled()
        val cm = shadowOf(Phone.app.getSystemService(ConnectivityManager::class.java))
        // Wi-Fi, then cellular, so the line must change both ways on the same active network.
        for (transport in listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR)) {
            val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
            cm.setNetworkCapabilities(Phone.app.getSystemService(ConnectivityManager::class.java).activeNetwork, caps)
            val onWifi = transport == NetworkCapabilities.TRANSPORT_WIFI
            Phone.runUntil { (if (onWifi) "On Wi-Fi" else "Not on Wi-Fi") in Phone.screen }
        }
    }
}
