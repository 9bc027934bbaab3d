/*
 * Stand-in for the phone, for RunApp and the tests: Robolectric hosts the app, and this opens its
 * launcher activity from the manifest, hands the services that the app starts to Robolectric's
 * service controller, and lets the main looper run in step with real time.
 */
package stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dralevio.data.AppDatabase
import com.dralevio.data.Settings
import com.dralevio.service.SharingService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Phone {
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    /** Every service intent handed on, in order. */
    val handed = mutableListOf<Intent>()

    val app get() = RuntimeEnvironment.getApplication()

    /** A new phone for each test: no database kept from the last one, and no sharing. */
    fun reset() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SharingService.isRunning.set(false)
        SharingService.isConnected.set(false)
        SharingService.authFailed.set(false)
        SharingService.sessionBytes.set(0)
        SharingService.earningsRateCentsPerGb.set(50)
        services.clear()
        handed.clear()
    }

    /** Stores rows of the app's settings table, as the user or the backend would have. */
    fun settings(vararg values: Pair<String, String>) = runBlocking {
        for ((key, value) in values) AppDatabase.get(app).settingsDao().set(Settings(key, value))
    }

    fun setting(key: String) = runBlocking { AppDatabase.get(app).settingsDao().get(key) }

    /** Opens the launcher activity that the manifest names, as the home screen would. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get().also { activity = it }
    }

    /** Hands each service start to its controller; a service that stopped itself is destroyed. */
    @Suppress("UNCHECKED_CAST")
    fun handServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            handed += intent
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)!!.destroy()
        }
    }

    /** Destroys the services still running. */
    fun finish() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    fun step(millis: Long = 50) {
        handServices()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(millis)
    }

    fun runUntil(seconds: Int = 15, check: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!check()) {
            check(System.nanoTime() < end) { "timed out; screen:\n${screen}" }
            step()
        }
    }

    lateinit var activity: Activity

    /** The texts of the screen's views, one a line. */
    val screen: String get() = texts(activity.window.decorView).joinToString("\n")

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The ongoing notification's title and text, or null when none is shown. */
    val notification: String?
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()
            ?.extras?.let { "${it.getCharSequence(Notification.EXTRA_TITLE)} | ${it.getCharSequence(Notification.EXTRA_TEXT)}" }
}
