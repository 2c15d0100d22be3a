/*
 * Base of the app's tests: the app runs under Robolectric through the same Host that starts it,
 * against the stand-in servers of stubs/ that the build brings up. Each test begins as a fresh
 * start of the app: no release on the release stand-in, the omdown action id the app ships with.
 */
package com.norronex.gaspass

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.norronex.gaspass.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: Host
    val active get() = AccessWindow.currentState() == AccessWindow.State.ACTIVE
    private val releases = File(System.getProperty("standin.dir"), "releases")

    @Before
    fun freshStart() {
        host = Host()
        clearReleases()
        ReflectionHelpers.setField(OmdownClient, "actionId", "70516a7ceba440173e417c61be9db79a38ee7b121d")
    }

    fun clearReleases() {
        releases.deleteRecursively()
        releases.mkdirs()
    }

    /** Lays out a release of the app's repository on the release stand-in. */
    fun release(tag: String, notes: String, vararg assets: Pair<String, ByteArray>) {
        val dir = File(releases, "${BuildConfig.GITHUB_REPO}/$tag").apply { mkdirs() }
        File(dir, "NOTES.md").writeText(notes)
        assets.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
    }

    /** The APK of this app with a newer version that the build's aapt step made. */
    val newerApk: ByteArray get() = File(System.getProperty("standin.dir"), "../MuuiShortlinks-2.3.0.apk").readBytes()

    /** Launches from the launcher (or shares [link]) and gets past the splash with Skip. */
    fun main(link: String? = null): MainActivity {
        val first = host.launch(link)
        if (first is SplashActivity) {
            first.findViewById<View>(R.id.btnSkip).performClick()
        }
        host.step()
        return host.top() as MainActivity
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)
    fun Activity.text(id: Int): String = view<TextView>(id).text.toString()
    fun Activity.shown(id: Int): Boolean = view<View>(id).visibility == View.VISIBLE
    fun Activity.click(id: Int) { view<View>(id).performClick(); host.step() }

    /** Outside the access window the screen carries the blocking dialog with its wording. */
    fun assertBlocked() {
        val expired = AccessWindow.currentState() == AccessWindow.State.EXPIRED
        val texts = host.visibleTexts()
        assertTrue(texts.toString(), texts.contains(if (expired) "Yahh, masa aktifnya habis!" else "Tunggu bentar yaa!"))
    }

    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) =
        assertTrue("timed out waiting for $what; screen: ${host.visibleTexts()}", host.until(timeoutMs, done))

    fun assertShowsText(expected: String) = assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(expected))

    fun assertText(expected: String, activity: Activity, id: Int) = assertEquals(expected, activity.text(id))

    /** The exception [block] throws, which must be an [E]. */
    inline fun <reified E : Exception> thrown(block: () -> Unit): E {
        try {
            block()
        } catch (e: Exception) {
            if (e is E) return e
            throw e
        }
        throw AssertionError("no ${E::class.simpleName} thrown")
    }

    companion object {
        /** The build starts the stand-in host alongside the tests; give it time to listen. */
        @JvmStatic
        @BeforeClass
        fun standInListens() {
            val end = System.currentTimeMillis() + 20_000
            while (runCatching { Socket("127.0.0.1", 443).close() }.isFailure && System.currentTimeMillis() < end) {
                Thread.sleep(100)
            }
        }
    }
}
