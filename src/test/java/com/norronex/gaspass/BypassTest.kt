package com.norronex.gaspass

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class BypassTest : AppTest() {

    private val clipboard get() = host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun bypass(main: MainActivity, link: String) {
        main.view<TextInputEditText>(R.id.etUrl).setText(link)
        main.click(R.id.btnBypass)
    }

    @Test
    fun typedLinkShowsDestinationAndItsActions() {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = main()
        bypass(main, "https://bit.ly/muui-promo")
        assertTrue(main.shown(R.id.loadingBox))
        if (!active) {
            assertBlocked()
            assertNotEquals(BypassState.Phase.RUNNING, BypassState.phase)
            return
        }
        waitFor("the result card") { main.shown(R.id.cardResult) }
        assertText("Bit.ly • bit.ly", main, R.id.tvProvider)
        assertText("https://example.com/promo/desember", main, R.id.tvResult)
        assertTrue(!main.shown(R.id.loadingBox) && !main.shown(R.id.cardMultiLinks))

        main.click(R.id.btnCopy)
        assertEquals("https://example.com/promo/desember", clipboard.primaryClip!!.getItemAt(0).text)
        main.click(R.id.btnOpen)
        assertEquals(Intent.ACTION_VIEW, host.external.last().action)
        assertEquals("https://example.com/promo/desember", host.external.last().dataString)
        main.click(R.id.btnShare)
        assertEquals(Intent.ACTION_CHOOSER, host.external.last().action)

        // The success notification's copy action reaches CopyReceiver.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "other"))
        val done = notifications.single { it.actions != null }
        done.actions.first { it.title == main.getString(R.string.notif_action_copy) }.actionIntent.send()
        host.step()
        assertEquals("https://example.com/promo/desember", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun pageListingSeveralTargetsShowsTheMultiLinkCard() {
        val main = main()
        bypass(main, "https://link-hub.net/12345/muui-pack")
        if (!active) return assertBlocked()
        waitFor("the multi-link card") { main.shown(R.id.cardMultiLinks) }
        assertText("https://drive.example.com/file/a1", main, R.id.tvResult)
        assertEquals(2, main.view<LinearLayout>(R.id.multiLinksList).childCount)
        assertShowsText("https://files.example.org/b2")
    }

    @Test
    fun emptyFieldAndUnknownLinkShowErrors() {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = main()
        bypass(main, "  ")
        assertText(main.getString(R.string.err_empty), main, R.id.tvError)
        if (!active) return assertBlocked()
        bypass(main, "https://bit.ly/unknown-link")
        waitFor("the error") { main.shown(R.id.tvError) }
        assertText("Link tidak ditemukan atau sudah dihapus.", main, R.id.tvError)
        val failed = notifications.single()
        assertEquals(main.getString(R.string.notif_fail_title), failed.extras.getString("android.title"))
    }

    @Test
    fun sharedShortlinkFillsTheFieldAndBypasses() {
        val main = main("Cek ini https://tinyurl.com/muui-docs ya")
        if (!active) return assertBlocked()
        assertEquals("https://tinyurl.com/muui-docs", main.text(R.id.etUrl))
        waitFor("the result card") { main.shown(R.id.cardResult) }
        assertText("https://docs.example.org/panduan", main, R.id.tvResult)
    }

    @Test
    fun successSoundFinishesEachJobWaitingOnIt() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val finished = ArrayList<String>()
        BypassSound.play(host.app) { finished += "first" }
        BypassSound.play(host.app) { finished += "second" }
        assertEquals(listOf("first"), finished)
        host.step(advanceMs = 1000)
        assertEquals(listOf("first", "second"), finished)
    }

    private fun status(link: String) = thrown<BypassException> { Bypasser.bypass(link) }.statusCode

    @Test
    fun bypasserMatchesProvidersAndCleansInput() {
        Bypasser.warmUp()
        val wild = Bypasser.bypass("lootlink.xyz/s/muui")
        assertEquals(ProviderInfo("Lootlink", "lootlink.xyz", "lootlink.*", "s/muui"), wild.provider)
        assertEquals("https://mega.example.net/file/muui-pack", wild.url)
        assertEquals("lootlink.xyz/s/muui", wild.input)
        val sub = Bypasser.bypass("Lihat ini: https://m.bit.ly/muui-promo sekarang")
        assertEquals(ProviderInfo("Bit.ly", "m.bit.ly", "bit.ly", "muui-promo"), sub.provider)
        assertEquals(400, status("   "))
        assertEquals(400, status("https://notbit.ly/muui-promo"))
        assertEquals(400, status("https://lootlink.co.id/s/muui"))
    }

    @Test
    fun bypasserReportsProviderErrors() {
        assertEquals(404, status("https://ouo.io/expired"))
        assertEquals(503, status("https://sh.st/down"))
        assertNull(Bypasser.bypass("https://bit.ly/muui-promo").message)
    }
}
