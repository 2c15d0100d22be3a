/*
 * Lists the platforms accepted in download mode and tests whether a URL string points at one of
 * them by comparing its host against each platform's domains.
 */
package com.norronex.gaspass

import java.net.URL

/** Download-mode platforms: each with its display name, chip colour and the
 *  domains that identify its links. */
object DownloadPlatforms {
    /**
     * Colours are written as hex Long literals and narrowed with toInt to ARGB ints. List order
     * does not affect matches.
     */
    val all = listOf(
        DlPlatform("TikTok", 0xFF25F4EE.toInt(), listOf("tiktok.com")),
        DlPlatform("Instagram", 0xFFE1306C.toInt(), listOf("instagram.com", "instagr.am")),
        DlPlatform("YouTube", 0xFFFF0033.toInt(), listOf("youtube.com", "youtu.be")),
        DlPlatform("Spotify", 0xFF1DB954.toInt(), listOf("spotify.com", "spotify.link")),
        DlPlatform("Pinterest", 0xFFE60023.toInt(), listOf("pinterest.com", "pin.it")),
        DlPlatform("Facebook", 0xFF1877F2.toInt(), listOf("facebook.com", "fb.watch", "fb.com")),
        DlPlatform("X (Twitter)", 0xFFFFFFFF.toInt(), listOf("x.com", "twitter.com")),
        DlPlatform("Twitch", 0xFF9146FF.toInt(), listOf("twitch.tv")),
        DlPlatform("Threads", 0xFFFFFFFF.toInt(), listOf("threads.net", "threads.com")),
        DlPlatform("CapCut", 0xFF00E5FF.toInt(), listOf("capcut.com")),
        DlPlatform("MangaDex", 0xFFFF6740.toInt(), listOf("mangadex.org")),
        DlPlatform("Reddit", 0xFFFF4500.toInt(), listOf("reddit.com", "redd.it")),
        DlPlatform("Douyin", 0xFFFE2C55.toInt(), listOf("douyin.com")),
        DlPlatform("RedNote", 0xFFFF2442.toInt(), listOf("xiaohongshu.com", "xhslink.com")),
        DlPlatform("SnackVideo", 0xFFFFC107.toInt(), listOf("snackvideo.com")),
        DlPlatform("PineDrama", 0xFF4CAF50.toInt(), listOf("pinedrama.com")),
    )

    /** True if [url]'s host is one of the download platforms' domains or a subdomain
     *  of one (path and query ignored). */
    fun matches(url: String): Boolean {
        // A string without a known scheme, or one that is otherwise malformed, makes URL throw and
        // yields false. The host is lowercased because every listed domain is lowercase.
        val host = try { URL(url).host.lowercase() } catch (_: Exception) { return false }
        // Requiring a dot before the domain lets subdomains match, but it rejects a host that only
        // ends in the same letters with no dot in between.
        return all.any { p -> p.domains.any { host == it || host.endsWith(".$it") } }
    }
}
