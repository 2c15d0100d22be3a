/*
 * Checks how OmdownClient.resolveMedia turns the catalogue's responses into a media result. The
 * result carries title, author, counters, thumbnail, duration, music and download formats.
 * Separate links cover a video, a photo post with a slide bundle, and a carousel. The `status`
 * helper checks that failures surface as OmdownException with an HTTP-style status code.
 */
package com.norronex.gaspass

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the media card rests on, read from the omdown stand-in's catalogue. */
class OmdownClientTest : AppTest() {

    /**
     * The video link sits inside surrounding chat text, so resolveMedia has to pick the URL out of
     * it.
     */
    @Test
    fun mapsFlightRowsStatsAndFormats() {
        val video = OmdownClient.resolveMedia("Lihat https://www.tiktok.com/@muui/video/7300000000000000001 deh")
        // The long title arrives as a length-prefixed T row that the data references.
        assertEquals("Tutorial bikin kue lapis legit ala rumahan, lembut dan wangi banget", video.title)
        // Counters arrive as ready-made display strings with K or M suffixes, in the order views,
        // likes, comments, shares.
        assertEquals(listOf("1.2M", "45.6K", "789", "1.2K"), listOf(video.views, video.likes, video.comments, video.shares))
        assertEquals("https://www.omdown.site/files/video-thumb.png", video.thumbnail)
        assertEquals(listOf("1.69 KB", "1.68 KB", "2.36 KB"), video.formats.map { it.sizeText })
        assertEquals(listOf(true, true, true), video.formats.map { it.direct })

        // A photo post has no duration. Its first format is a "slides" bundle whose file names are
        // the title plus an image index or an audio suffix.
        val post = OmdownClient.resolveMedia("https://www.tiktok.com/@muui/photo/7300000000000000002")
        assertEquals("Muui (@muui.jalan)", post.author)
        assertEquals(listOf("98.1K", "5.4K", "120", "33"), listOf(post.views, post.likes, post.comments, post.shares))
        assertNull(post.duration)
        val bundle = post.formats.first()
        assertEquals("slides", bundle.archive)
        assertEquals(
            listOf("Jalan-jalan sore di Bandung-1.png", "Jalan-jalan sore di Bandung-2.png",
                "Jalan-jalan sore di Bandung-audio1.mp3", "Jalan-jalan sore di Bandung-audio2.mp3"),
            bundle.files.map { it.name }
        )

        // A link without a scheme is accepted.
        val carousel = OmdownClient.resolveMedia("www.instagram.com/p/MuuiCarousel01")
        assertEquals("Koleksi stiker Muui – lucu & imut, edisi akhir tahun 🎀", carousel.title)
        assertNull(carousel.music) // "$undefined"
        assertEquals("0:45", carousel.duration)
        assertEquals("@muui.stiker", carousel.author)
        assertEquals(listOf("Semua Foto (2)"), carousel.formats.map { it.label })
        assertEquals("https://www.omdown.site/files/slide-1.png", carousel.thumbnail)
    }

    /**
     * Returns the statusCode carried by the OmdownException that resolving the link throws.
     */
    private fun status(link: String) = thrown<OmdownException> { OmdownClient.resolveMedia(link) }.statusCode

    @Test
    fun derivesStatusFromTheServersMessage() {
        // Blank input maps to 400. The other links map to 404, 403 and 429, taken from the
        // server's message for each.
        assertEquals(400, status(" "))
        assertEquals(404, status("https://www.tiktok.com/@muui/video/404"))
        assertEquals(403, status("https://www.instagram.com/p/MuuiPrivat"))
        assertEquals(429, status("https://youtu.be/muuiLimit"))
    }
}
