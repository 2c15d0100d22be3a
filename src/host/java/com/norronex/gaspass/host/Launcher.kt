/*
 * Starts MuuiShortlinks under Robolectric, its host here: from the launcher, or with -Dlink=URL
 * from the share sheet. It follows the app's starts until the screen settles, then prints the
 * screen's visible texts, a dialog on top included.
 */
package com.norronex.gaspass.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val host = Host()
        host.launch(System.getProperty("link")?.takeIf { it.isNotBlank() })
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 30_000
        // Settles once the texts have not changed for two seconds, moving the clock as it goes
        // so the splash and the animations run their course.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 2_000) {
            host.step(advanceMs = 250)
            Thread.sleep(50)
            val now = host.visibleTexts()
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
        }
        println("=== ${host.top().javaClass.simpleName} ===")
        last.forEach { println(it) }
    }
}
