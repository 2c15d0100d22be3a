package com.norronex.gaspass

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class DownloaderTest : AppTest() {

    private val video = "https://www.tiktok.com/@muui/video/7300000000000000001"
    private val photos = "https://www.tiktok.com/@muui/photo/7300000000000000002"
    private val carousel = "https://www.instagram.com/p/MuuiCarousel01"
    private val title = "Tutorial bikin kue lapis legit ala rumahan, lembut dan wangi banget"

    /** Shares [link] into the app and waits for the downloader's card; null outside the window. */
    private fun shared(link: String): MainActivity? {
        val main = main(link)
        if (!active) { assertBlocked(); return null }
        assertTrue(main.shown(R.id.paneDl))
        waitFor("the media card") { main.shown(R.id.dlResult) }
        return main
    }

    private fun fetch(main: MainActivity, link: String) {
        main.view<TextInputEditText>(R.id.dlUrl).setText(link)
        main.click(R.id.dlFetch)
        waitFor("the answer") { main.shown(R.id.dlResult) || main.shown(R.id.dlError) }
    }

    private fun rowTexts(row: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(row)
        return out
    }

    @Test
    fun sharedMediaLinkShowsTheMediaCard() {
        val main = shared(video) ?: return
        assertEquals("Tiktok", main.text(R.id.dlPlatform))
        assertEquals(title, main.text(R.id.dlTitle))
        assertEquals("Muui Official (@muui)", main.text(R.id.dlAuthor))
        assertEquals("♫  Suara asli - Muui Official", main.text(R.id.dlMusic))
        assertEquals("1:15", main.text(R.id.dlDuration))
        assertEquals("1.2M  tayangan", main.text(R.id.dlViews))
        assertEquals("45.6K  suka", main.text(R.id.dlLikes))
        assertEquals("789  komentar", main.text(R.id.dlComments))
        val rows = main.view<LinearLayout>(R.id.dlFormats)
        assertEquals(3, rows.childCount)
        assertEquals(listOf("Video HD", "1080p tanpa watermark", "1.69 KB"), rowTexts(rows.getChildAt(0)))
        assertEquals(listOf("Audio MP3", "Audio MP3 · Kualitas Asli", "2.36 KB"), rowTexts(rows.getChildAt(2)))
        assertEquals(R.drawable.bg_format_selected, shadowOf(rows.getChildAt(0).background).createdFromResId)
        assertEquals(R.drawable.bg_format, shadowOf(rows.getChildAt(1).background).createdFromResId)
        waitFor("the thumbnail") { main.view<ImageView>(R.id.dlThumb).drawable != null }
    }

    @Test
    fun downloadsEnqueueRequestsAndFollowTheirStatus() {
        val main = shared(video) ?: return
        val dm = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        main.click(R.id.dlDownload)
        assertEquals(1, dm.requestCount)
        val hd = shadowOf(dm.getRequest(0))
        assertEquals("https://www.omdown.site/files/video-hd.mp4", hd.uri.toString())
        assertTrue(hd.destination.path!!.endsWith("/Download/MuuiShortlinks/$title-hd.mp4"))
        val headers = hd.requestHeaders.associate { it.first to it.second }
        assertEquals("https://www.omdown.site", headers["Origin"])
        assertTrue(headers["Cookie"]!!.contains("omd_sid="))

        hd.status = DownloadManager.STATUS_RUNNING
        hd.bytesSoFar = 500
        hd.totalSize = 1000
        host.step(advanceMs = 400)
        assertTrue(main.shown(R.id.dlProgress))
        assertShowsText("50% selesai")
        hd.status = DownloadManager.STATUS_SUCCESSFUL
        host.step(advanceMs = 400)
        assertFalse(main.shown(R.id.dlProgress))
        assertShowsText(main.getString(R.string.dl_done))

        // The photo post's first format bundles its slides and songs: one request a file.
        fetch(main, photos)
        main.click(R.id.dlDownload)
        assertEquals(5, dm.requestCount)
        assertShowsText("4 unduhan dimulai")
        assertEquals("https://www.omdown.site/files/song-2.mp3", shadowOf(dm.getRequest(4)).uri.toString())
        shadowOf(dm.getRequest(2)).status = DownloadManager.STATUS_FAILED
        host.step(advanceMs = 400)
        assertShowsText(main.getString(R.string.dl_failed))

        // Cancelling one of the carousel's files from its notification removes it: tracking ends.
        fetch(main, carousel)
        main.click(R.id.dlDownload)
        assertTrue(main.shown(R.id.dlProgress))
        (main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(6)
        host.step(advanceMs = 400)
        assertFalse(main.shown(R.id.dlProgress))
        assertTrue(main.view<View>(R.id.dlDownload).isEnabled)
    }

    @Test
    fun playStreamsTheDirectFormatWithItsHeaders() {
        val main = shared(video) ?: return
        main.click(R.id.dlPlay)
        val player = main.view<VideoView>(R.id.dlVideo)
        assertTrue(main.shown(R.id.dlVideo))
        assertEquals(Uri.parse("https://www.omdown.site/files/video-hd.mp4"), ReflectionHelpers.getField<Uri>(player, "mUri"))
        val headers = ReflectionHelpers.getField<Map<String, String>>(player, "mHeaders")
        assertEquals("https://www.omdown.site/id", headers["Referer"])
        assertTrue(headers["Cookie"]!!.contains("omd_sid="))

        fetch(main, carousel)
        assertFalse(main.shown(R.id.dlPlay))
        main.view<View>(R.id.dlPlay).performClick()
        host.step()
        assertShowsText("Yah, nggak ada video yang bisa diputar nih bub 🥺")
    }

    @Test
    fun emptyFieldAndUnknownMediaShowErrors() {
        val main = main()
        main.click(R.id.tabDl)
        main.click(R.id.dlFetch)
        assertEquals(main.getString(R.string.err_empty), main.text(R.id.dlError))
        fetch(main, "https://www.tiktok.com/@muui/video/404")
        assertEquals("Media tidak ditemukan. Pastikan tautannya publik dan belum dihapus.", main.text(R.id.dlError))
        assertFalse(main.shown(R.id.dlResult))
    }
}
