/*
 * The host's part of running the app under Robolectric, as Android would do it: it starts the
 * launcher activity (or the share target with a link), follows the activity and service starts
 * that the app asks for, lets the app's background work land on the main thread, and reads the
 * visible texts of the screen with any dialog on top. Launcher uses it to start the app; the
 * tests drive the app through it too.
 */
package com.norronex.gaspass.host

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norronex.gaspass.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    /** What the app asked of other apps (a browser, the share sheet, the installer, settings). */
    val external = ArrayList<Intent>()

    /** The app's own launch: the launcher intent, or the share sheet's when [link] is given. */
    fun launch(link: String? = null): Activity {
        val intent = Intent(app, SplashActivity::class.java).apply {
            if (link == null) {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
            } else {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, link)
            }
        }
        start(intent, SplashActivity::class.java)
        step()
        return top()
    }

    /** The activity on top: the newest one that is not finishing. */
    fun top(): Activity = activities.map { it.get() }.last { !it.isFinishing }

    private fun <T : Activity> start(intent: Intent, type: Class<T>) {
        activities.lastOrNull { !it.get().isFinishing }?.pause()?.stop()
        activities += Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs what is due on the main thread and starts what the app asked to start. */
    fun step(advanceMs: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (advanceMs > 0) looper.idleFor(Duration.ofMillis(advanceMs)) else looper.idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val next = shadowApp.nextStartedService ?: break
            val cls = next.component?.className ?: continue
            val controller = services.getOrPut(cls) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(cls) as Class<Service>, next).create()
            }
            controller.withIntent(next).startCommand(0, ++startId)
        }
        while (true) {
            val next = shadowApp.nextStartedActivity ?: break
            val cls = next.component?.className
            if (cls == null || !cls.startsWith("com.norronex.gaspass")) { external += next; continue }
            @Suppress("UNCHECKED_CAST")
            start(next, Class.forName(cls) as Class<Activity>)
        }
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        looper.idle()
    }

    /** Steps until [done] holds, giving background work up to [timeoutMs]. */
    fun until(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Brings the top activity back to the front, as returning to the app does. */
    fun resume() {
        activities.last { !it.get().isFinishing }.pause().stop().restart().start().resume()
        step()
    }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The texts a person sees: the top activity's, then each dialog's on top of it. */
    fun visibleTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(top().window.decorView)
        dialogs().forEach { d -> d.window?.decorView?.let(::walk) }
        return out
    }
}
