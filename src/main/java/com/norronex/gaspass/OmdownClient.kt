/*
 * Turns a pasted media link into a MediaInfo by calling a remote page's server action over
 * HttpURLConnection. resolveMedia cleans up the input and POSTs it with the cached action id. If
 * the server reports that action as missing, discoverAction scans the page's script chunks for a
 * fresh id and the POST is retried once. parseFlight splits the streamed reply into rows and
 * resolves the row holding the success object, and buildInfo maps its data into formats, slide
 * files and display stats. The only shared state is the volatile actionId, which every request
 * reads and discovery overwrites.
 */
package com.norronex.gaspass

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the omdown.site backend. The flow: POST to the page URL with a
 * Next.js Server Action (`Next-Action` header + React "flight" body), parse the
 * serialized response, then map it to [MediaInfo] + [MediaFormat]s.
 */
object OmdownClient {

    /**
     * Public, unlike the rest; resolveMedia sends these as Origin, Referer and User-Agent on every
     * action POST.
     */
    const val ORIGIN = "https://www.omdown.site"
    const val REFERER = "https://www.omdown.site/id"
    const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /**
     * Together with LOCALE this forms the page path used for both the discovery GET and the action
     * POST; abs also prefixes root-relative URLs with it.
     */
    private const val BASE_URL = "https://www.omdown.site"
    private const val LOCALE = "id"
    /**
     * Used as the action id until discoverAction stores a newer one; the discovery regex only
     * accepts ids of exactly 42 lowercase hex characters.
     */
    private const val ACTION_FALLBACK =
        "70516a7ceba440173e417c61be9db79a38ee7b121d"

    /**
     * Volatile so an id written by discoverAction on one thread is seen by later requests on
     * others; concurrent discoveries each overwrite it and the last write wins.
     */
    @Volatile
    private var actionId: String = ACTION_FALLBACK

    // ---------------------------------------------------------------
    // HTTP helper
    // ---------------------------------------------------------------

    private class Http(
        val status: Int,
        val body: String,
        val headers: Map<String, List<String>>,
    )

    /**
     * Performs one blocking request and returns the whole body as text even for error statuses, so
     * callers decide by status; connection failures and timeouts throw out of here. Header names
     * are lowercased and the null key of the status line is dropped, so lookups must use lowercase
     * names.
     */
    private fun http(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        timeoutMs: Int = 30_000,
    ): Http {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = true
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                // The body is written before responseCode is read, because reading the response
                // sends the request.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // inputStream throws for 4xx/5xx, so errorStream is used there; errorStream can be
            // null when there is no body, which yields an empty string.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val text = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } }
                ?: ""
            val hdrs = conn.headerFields.filterKeys { it != null }
                .mapKeys { it.key.lowercase() }
            return Http(status, text, hdrs)
        } finally {
            // Runs after the body is fully read, so the returned Http never depends on the open
            // connection.
            conn.disconnect()
        }
    }

    // ---------------------------------------------------------------
    // session discovery
    // ---------------------------------------------------------------

    private fun readCookies(h: Http): String {
        // Insertion order is kept, while a repeated cookie name replaces the earlier value, so a=1
        // then a=2 yields a=2. Only the name=value part before the first ';' is kept, and entries
        // with no name (eq <= 0) are skipped.
        val pairs = LinkedHashMap<String, String>()
        for (sc in h.headers["set-cookie"] ?: emptyList()) {
            val first = sc.substringBefore(';')
            val eq = first.indexOf('=')
            if (eq > 0) pairs[first.substring(0, eq)] = first.substring(eq + 1)
        }
        // Produces Cookie header form, e.g. "a=1; b=2", or an empty string when nothing was set.
        return pairs.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Returns the new id after storing it in actionId, or null when no chunk matches. A failing
     * page request throws, but a failing chunk request counts as empty text so the scan goes on.
     */
    private fun discoverAction(): String? {
        val html = http(
            "$BASE_URL/$LOCALE",
            headers = mapOf("User-Agent" to USER_AGENT, "Accept" to "text/html,application/xhtml+xml"),
        )
        if (html.status >= 400) {
            throw OmdownException("Gagal membuka halaman omdown (HTTP ${html.status}).", html.status)
        }
        val chunks = Regex("/_next/static/chunks/[A-Za-z0-9_.-]+\\.js")
            .findAll(html.body).map { it.value }.toSet()
        // Captures the 42-hex id passed to createServerReference only when that same call also
        // names resolveMediaAction before its closing parenthesis; other server references are
        // ignored.
        val markRe = Regex("""createServerReference\)\("([0-9a-f]{42})"[^)]*resolveMediaAction""")
        for (c in chunks) {
            val text = try {
                val r = http("$BASE_URL$c", headers = mapOf("User-Agent" to USER_AGENT))
                if (r.status >= 400) "" else r.body
            } catch (_: Exception) {
                ""
            }
            val m = markRe.find(text)
            if (m != null) {
                actionId = m.groupValues[1]
                return actionId
            }
        }
        return null
    }

    // ---------------------------------------------------------------
    // React flight parser
    // ---------------------------------------------------------------

    private fun parseFlight(body: String): JSONObject? {
        // The body is a sequence of rows "id:payload". A payload starting with T is
        // length-prefixed text, "T<hexlen>,<text>", which may contain newlines and is cut by
        // length. Any other payload runs to the end of its line. E.g. "1:T5,hello2:{...}" gives
        // row 1 = "hello", and the next row is read from the character right after it.
        val rows = HashMap<String, String>()
        val rowRe = Regex("^([0-9a-f]+):")
        var i = 0
        val len = body.length
        while (i < len) {
            // lines starting with ':' carry no row id — skip the line
            if (body[i] == ':') {
                i = body.indexOf('\n', i).let { if (it == -1) len else it + 1 }
                continue
            }
            // The regex is anchored at the current position, so anything that is not a hex id
            // followed by ':' stops the scan and keeps the rows collected so far.
            val m = rowRe.find(body.substring(i)) ?: break
            val rowId = m.groupValues[1]
            val p = i + m.value.length
            if (p < len && body[p] == 'T') {
                val comma = body.indexOf(',', p + 1)
                // The length is hexadecimal and counts UTF-8 bytes, so "T1a," means 26 bytes; minOf
                // clamps the slice when the body ends early.
                val n = body.substring(p + 1, comma).toInt(16)
                // n bytes never span more than n characters, so only that much is encoded.
                val rest = body.substring(comma + 1, minOf(len, comma + 1 + n)).toByteArray(Charsets.UTF_8)
                val text = String(rest, 0, minOf(rest.size, n), Charsets.UTF_8)
                rows[rowId] = text
                i = comma + 1 + text.length
            } else {
                val nl = body.indexOf('\n', p)
                val end = if (nl == -1) len else nl
                rows[rowId] = body.substring(p, end)
                i = end + 1
            }
        }

        // Only a row whose text begins exactly with the success key is taken as the result; it is
        // parsed and its "$id" references are filled from the raw rows.
        for ((_, row) in rows) {
            if (row.startsWith("{\"success\"")) {
                return resolve(JSONObject(row), rows) as JSONObject
            }
        }
        return null
    }

    /** Recursively resolve "$<hex>" row references inside a parsed tree. */
    private fun resolve(value: Any?, rows: Map<String, String>): Any? {
        // Arrays and objects are modified in place and returned. "$undefined" and "$null" both
        // become JSONObject.NULL. A "$<hex>" string becomes that row's raw text, still a string
        // and not resolved further, e.g. "$2" with row 2 = "abc" gives "abc"; an id with no row
        // stays as it was.
        when (value) {
            is String -> {
                if (value == "\$undefined") return JSONObject.NULL
                if (value == "\$null") return JSONObject.NULL
                if (Regex("^\\$[0-9a-f]+$").matches(value)) {
                    val key = value.substring(1)
                    return rows[key] ?: value
                }
                return value
            }
            is JSONArray -> {
                for (k in 0 until value.length()) value.put(k, resolve(value.get(k), rows))
                return value
            }
            is JSONObject -> {
                // Keys are copied into a list before values are replaced with put, so the live key
                // set is not iterated while it changes.
                for (k in value.keys().asSequence().toList()) {
                    value.put(k, resolve(value.get(k), rows))
                }
                return value
            }
            else -> return value
        }
    }

    // ---------------------------------------------------------------
    // mapping
    // ---------------------------------------------------------------

    private fun abs(v: String?): String? {
        // Null or blank gives null; a root-relative path gets BASE_URL prepended; anything else,
        // including absolute URLs and the "all-slides" marker, is returned unchanged.
        if (v.isNullOrBlank()) return null
        return if (v.startsWith("/")) "$BASE_URL$v" else v
    }

    /**
     * Returns the value of the first key, in the given order, that holds a non-blank string or a
     * number; booleans, objects and arrays are skipped as if absent. Numbers are stringified, e.g.
     * 12 gives "12".
     */
    private fun str(json: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            if (!json.has(k) || json.isNull(k)) continue
            val v = json.get(k)
            val s = when (v) {
                is String -> v
                is Number -> v.toString()
                else -> null
            }
            if (!s.isNullOrBlank()) return s
        }
        return null
    }

    /**
     * The top level is tried first, then stats, statistics and meta in that order, so a top-level
     * views wins over stats.views.
     */
    private fun stat(json: JSONObject, vararg keys: String): String? {
        str(json, *keys)?.let { return it }
        for (nested in listOf("stats", "statistics", "meta")) {
            val n = json.optJSONObject(nested) ?: continue
            str(n, *keys)?.let { return it }
        }
        return null
    }

    private fun compact(raw: String?): String? {
        if (raw == null) return null
        // Commas are stripped first, so "1,234,567" parses as 1234567 and becomes "1.2M".
        // Non-numeric text is returned unchanged, and values under 1000 are truncated to whole
        // numbers.
        val n = raw.replace(",", "").toDoubleOrNull() ?: return raw
        return when {
            n >= 1_000_000_000 -> "${trimZero(n / 1_000_000_000)}B"
            n >= 1_000_000 -> "${trimZero(n / 1_000_000)}M"
            n >= 1_000 -> "${trimZero(n / 1_000)}K"
            else -> n.toLong().toString()
        }
    }

    /**
     * Locale.US forces a dot as the decimal mark, and a trailing ".0" is dropped, so 2.04 gives
     * "2".
     */
    private fun trimZero(d: Double): String =
        "%.1f".format(java.util.Locale.US, d).removeSuffix(".0")

    /**
     * Text containing a colon is treated as already formatted, and non-numeric text passes
     * through. Zero or negative seconds give null and fractions are truncated: 3725.9 gives
     * 1:02:05 and 75 gives 1:15.
     */
    private fun duration(raw: String?): String? {
        if (raw == null) return null
        if (raw.contains(":")) return raw
        val s = raw.toDoubleOrNull() ?: return raw
        val sec = s.toLong()
        if (sec <= 0) return null
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val r = sec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, r) else "%d:%02d".format(m, r)
    }

    /**
     * A server-provided label wins. Otherwise a byte count is shown in binary units with two
     * decimals, e.g. 1572864 gives "1.50 MB", and anything under 1 MiB is shown in KB, e.g. 512
     * gives "0.50 KB". Zero, negative or non-numeric sizes give null.
     */
    private fun sizeText(f: JSONObject): String? {
        str(f, "sizeLabel", "sizeText", "fileSizeLabel", "formattedSize")?.let { return it }
        val raw = str(f, "size", "fileSize", "filesize", "bytes") ?: return null
        val n = raw.toDoubleOrNull() ?: return null
        if (n <= 0) return null
        val gb = 1024.0 * 1024 * 1024
        val mb = 1024.0 * 1024
        val kb = 1024.0
        return when {
            n >= gb -> "%.2f GB".format(java.util.Locale.US, n / gb)
            n >= mb -> "%.2f MB".format(java.util.Locale.US, n / mb)
            else -> "%.2f KB".format(java.util.Locale.US, n / kb)
        }
    }

    /** Turn a media title into a safe, short filename stem. */
    private fun safeName(s: String): String {
        // Each run of characters not allowed in file names becomes one underscore, and whitespace
        // runs collapse to one space. The result is cut to 80 characters, and an empty result
        // falls back to "omdown".
        val cleaned = s
            .replace(Regex("""[\\/:*?"<>|]+"""), "_")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(80)
        return cleaned.ifEmpty { "omdown" }
    }

    // ---------------------------------------------------------------
    // public resolve
    // ---------------------------------------------------------------

    /** The first http(s) link in the pasted text, else the trimmed text with https:// in front. */
    internal fun cleanInput(input: String): String {
        var url = input.trim()
        Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE).find(url)?.let { url = it.value }
        if (url.isNotEmpty() && !Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(url)) {
            url = "https://$url"
        }
        return url
    }

    fun resolveMedia(input: String): MediaInfo {
        val url = cleanInput(input)
        // Blank input fails with 400 before any request is made.
        if (url.isEmpty()) throw OmdownException("Masukkan URL terlebih dahulu", 400)
        try {
            // Only syntax is checked here; a malformed URL is reported as 400.
            URL(url)
        } catch (_: Exception) {
            throw OmdownException("URL tidak valid. Tempel tautan publik yang lengkap.", 400)
        }

        // Two-attempt loop: re-discover the Server Action id once if it goes stale.
        for (attempt in 0..1) {
            // The body is the JSON argument array [url, "", locale] the action takes, and Accept
            // text/x-component asks for the row stream that parseFlight reads.
            val resp = http(
                "$BASE_URL/$LOCALE",
                method = "POST",
                headers = mapOf(
                    "User-Agent" to USER_AGENT,
                    "Content-Type" to "text/plain;charset=UTF-8",
                    "Accept" to "text/x-component",
                    "Accept-Language" to "$LOCALE-ID,$LOCALE;q=0.9,en;q=0.8",
                    "Next-Action" to actionId,
                    "Origin" to ORIGIN,
                    "Referer" to REFERER,
                ),
                body = JSONArray().put(url).put("").put(LOCALE).toString(),
            )

            // Staleness is detected by the response header or by the message in the body. On the
            // first attempt it triggers discovery and a retry with the new actionId; on the second
            // it falls through to the normal handling below.
            val actionStale = (resp.headers["x-nextjs-action-not-found"]?.firstOrNull() == "1") ||
                Regex("Server action not found", RegexOption.IGNORE_CASE).containsMatchIn(resp.body)
            if (actionStale && attempt == 0) {
                if (discoverAction() == null) {
                    throw OmdownException(
                        "Server action omdown tidak ditemukan. Website mungkin sedang diperbarui."
                    )
                }
                continue
            }

            // An error status whose body still carries a success key is parsed anyway, so the
            // server's own message can be shown.
            if (resp.status >= 400 && !resp.body.contains("\"success\"")) {
                throw OmdownException("Omdown membalas HTTP ${resp.status}.", resp.status)
            }

            // Any parser exception, such as a bad length prefix or invalid JSON, ends in the same
            // unreadable-response error as a missing result row.
            val parsed = try {
                parseFlight(resp.body)
            } catch (_: Exception) {
                null
            }
            if (parsed == null) {
                throw OmdownException("Respons mesin omdown tidak dapat dibaca. Coba lagi.")
            }

            // The server's error text is shown unchanged, and statusFromMessage derives a status
            // from its wording.
            if (!parsed.optBoolean("success", false)) {
                val msg = str(parsed, "error") ?: "Gagal mengambil media."
                throw OmdownException(msg, statusFromMessage(msg))
            }

            val data = parsed.optJSONObject("data")
            if (data == null || (data.optJSONArray("formats") == null && data.optJSONArray("slides") == null)) {
                throw OmdownException("Media tidak ditemukan atau tidak memiliki data unduhan.", 404)
            }

            // Cookies set by this response travel with the result in MediaInfo.cookie.
            val cookie = readCookies(resp)
            return buildInfo(data, cookie)
        }
        // Only attempt 0 can continue, so the loop always returns or throws on its second pass;
        // Kotlin still requires a terminating statement here.
        throw OmdownException("Gagal memanggil mesin omdown.")
    }

    /**
     * Patterns are checked in order and the first match decides, so "too many requests, not found"
     * gives 429. Both Indonesian and English wording is covered, and anything unmatched is 500.
     */
    private fun statusFromMessage(msg: String): Int = when {
        Regex("batas permintaan|rate.?limit|too many|terlalu banyak|coba lagi dalam", RegexOption.IGNORE_CASE).containsMatchIn(msg) -> 429
        Regex("akses ditolak|access forbidden|forbidden|origin tidak valid", RegexOption.IGNORE_CASE).containsMatchIn(msg) -> 403
        Regex("tidak ditemukan|tidak ada|dihapus|not found|404", RegexOption.IGNORE_CASE).containsMatchIn(msg) -> 404
        Regex("tidak didukung|tidak valid|format tautan|wajib diisi|belum berupa|invalid|unsupported", RegexOption.IGNORE_CASE).containsMatchIn(msg) -> 400
        else -> 500
    }

    // ---------------------------------------------------------------
    // data.formats / data.slides → MediaInfo
    // ---------------------------------------------------------------

    private fun buildInfo(data: JSONObject, cookie: String): MediaInfo {
        // A missing array is treated as empty; resolveMedia guarantees at least one of the two
        // exists.
        val formats = data.optJSONArray("formats") ?: JSONArray()
        val slides = data.optJSONArray("slides") ?: JSONArray()
        val titleText = str(data, "title") ?: "omdown"
        val safe = safeName(titleText)

        // Slides → MediaFiles
        val photos = ArrayList<MediaFile>()
        // A slide without a usable url, previewUrl or thumbnailUrl is skipped, but numbering
        // follows the original index, so names can skip numbers. The extension is mp4 for video,
        // png when the path before any query ends in .png, else jpg.
        for (i in 0 until slides.length()) {
            val s = slides.optJSONObject(i) ?: continue
            val u = abs(str(s, "url", "previewUrl", "thumbnailUrl")) ?: continue
            val t = str(s, "type") ?: "image"
            val ext = when {
                t == "video" -> "mp4"
                u.substringBefore('?').endsWith(".png") -> "png"
                else -> "jpg"
            }
            photos.add(MediaFile(u, t, "$safe-${i + 1}.$ext"))
        }

        // Only audio formats whose downloadUrl becomes an absolute http(s) URL are kept, which is
        // why the later !! on their downloadUrl cannot fail.
        val audios = (0 until formats.length()).mapNotNull { formats.optJSONObject(it) }
            .filter { str(it, "kind") == "audio" && isDirect(it) }

        val mapped = (0 until formats.length()).mapNotNull { idx ->
            val f = formats.optJSONObject(idx) ?: return@mapNotNull null
            // Formats without an id are dropped entirely.
            val fid = str(f, "id") ?: return@mapNotNull null
            val du = abs(str(f, "downloadUrl"))
            val kind = str(f, "kind") ?: "video"
            // The default extension follows kind, and a leading dot is removed, so ".m4a" gives
            // "m4a".
            val ext = (str(f, "ext") ?: if (kind == "audio") "mp3" else if (kind == "image") "jpg" else "mp4").removePrefix(".")
            val desc = str(f, "description", "quality", "subtitle") ?: ""
            // Only an absolute http(s) URL counts as direct; marker values such as "all-slides"
            // leave directUrl null.
            val direct = du?.let { Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(it) } == true

            var files: List<MediaFile> = emptyList()
            var directUrl = if (direct) du else null
            var typeHint: String? = null

            // The slide bundle takes every photo plus as many audio formats as the number stated
            // in its description, e.g. "2 lagu" adds the first two; with no number none are added.
            // Bundles carry files and no direct URL.
            if (fid == "all-slides" || du == "all-slides") {
                val slideFiles = ArrayList(photos)
                val m = Regex("""(\d+)\s*(?:lagu|audio|mp3|musik|music)""", RegexOption.IGNORE_CASE).find(desc)
                val withMusic = m?.groupValues?.get(1)?.toIntOrNull() ?: 0
                audios.take(withMusic).forEachIndexed { j, a ->
                    slideFiles.add(MediaFile(abs(str(a, "downloadUrl"))!!, "audio", "$safe-audio${j + 1}.mp3"))
                }
                files = slideFiles
                directUrl = null
                typeHint = "slides"
            } else if (fid == "all-playlist" || du == "all-playlist") {
                files = audios.mapIndexed { j, a ->
                    MediaFile(abs(str(a, "downloadUrl"))!!, "audio", "${safeName(str(a, "label") ?: safe)}-${j + 1}.mp3")
                }
                directUrl = null
                typeHint = "playlist"
            }

            MediaFormat(
                fid,
                str(f, "label") ?: fid,
                desc,
                kind,
                ext,
                sizeText(f),
                abs(directUrl),
                typeHint,
                files,
            )
        }.toMutableList()

        // When slides exist and no mapped format reports archive or direct, a synthetic all-slides
        // format holding just the photos is appended.
        val hasArchive = mapped.any { it.archive != null }
        if (!hasArchive && photos.isNotEmpty() && !mapped.any { it.direct }) {
            mapped.add(
                MediaFormat(
                    "all-slides",
                    "Semua Foto (${photos.size})",
                    "Kualitas Asli",
                    "image",
                    "jpg",
                    null,
                    null,
                    "slides",
                    photos,
                )
            )
        }
        // Reached when every format lacked an id and the slide fallback did not apply.
        if (mapped.isEmpty()) {
            throw OmdownException("Media tidak memiliki format yang bisa diunduh.", 404)
        }

        // Name and handle are merged: "Name" + "nick" gives "Name (@nick)". A name that already
        // contains the handle is kept alone, and a handle alone becomes "@nick"; a leading @ is
        // stripped first so it is never doubled.
        val authorName = str(data, "author", "authorName", "uploader", "username")
        val authorUsername = str(data, "authorUsername", "authorHandle", "authorId", "uniqueId")
        val author = when {
            authorName != null && authorUsername != null ->
                if (authorName.contains(authorUsername)) authorName
                else "$authorName (@${authorUsername.removePrefix("@")})"
            authorName == null && authorUsername != null -> "@${authorUsername.removePrefix("@")}"
            else -> authorName
        }

        // The thumbnail falls back to the first non-audio slide URL. Counts go through stat and
        // then compact, so nested values such as stats.likes are found and shortened.
        return MediaInfo(
            platform = str(data, "platform") ?: "Media",
            title = titleText,
            thumbnail = abs(str(data, "thumbnail", "thumbnailUrl", "cover", "coverUrl", "previewUrl", "image"))
                ?: photos.firstOrNull { it.type != "audio" }?.url,
            author = author,
            authorAvatar = abs(str(data, "authorAvatar", "avatar", "avatarUrl")),
            music = str(data, "music", "musicTitle", "sound", "soundTitle", "audioTitle"),
            duration = duration(str(data, "duration", "durationText", "durationSec")),
            views = compact(stat(data, "views", "viewCount", "playCount", "plays")),
            likes = compact(stat(data, "likes", "likeCount", "diggCount")),
            comments = compact(stat(data, "comments", "commentCount")),
            shares = compact(stat(data, "shares", "shareCount")),
            formats = mapped,
            cookie = cookie,
        )
    }

    /**
     * True only when downloadUrl, after abs, starts with http or https; root-relative paths count,
     * since abs makes them absolute.
     */
    private fun isDirect(obj: JSONObject): Boolean {
        val u = abs(str(obj, "downloadUrl"))
        return Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(u ?: "")
    }
}
