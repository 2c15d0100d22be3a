/*
 * Drives a media-downloader screen: it binds views from the activity's current layout, resolves a
 * pasted or typed URL on the executor, and renders the resulting MediaInfo as a card with
 * metadata, stats, a thumbnail and a selectable list of formats. The selected format index is
 * shared by inline playback in a VideoView and by downloading through DownloadManager. Downloading
 * enqueues one or many requests, then polls their status every 400 ms on a main-looper Handler
 * until all succeed or one fails. Worker threads never touch views directly; they post results
 * back with runOnUiThread. The host must call pause() and destroy() at the matching lifecycle
 * points.
 */
package com.norronex.gaspass

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService

/**
 * Must be constructed after the activity's content view is set, because every view field is
 * resolved during construction. The executor runs the media resolve and thumbnail downloads off
 * the main thread.
 */
class DownloaderController(
    private val activity: AppCompatActivity,
    private val executor: ExecutorService
) {
    /**
     * These are non-null properties, so construction throws if any of these ids is missing from
     * the activity's layout.
     */
    private val etUrl: TextInputEditText = activity.findViewById(R.id.dlUrl)
    private val btnPaste: MaterialButton = activity.findViewById(R.id.dlPaste)
    private val btnFetch: MaterialButton = activity.findViewById(R.id.dlFetch)
    private val btnDownload: MaterialButton = activity.findViewById(R.id.dlDownload)

    /**
     * Two separate LoadingCard instances: one covers the fetch step and the other shows download
     * progress, so the two can be visible independently.
     */
    private val loading: LoadingCard = activity.findViewById(R.id.dlLoading)
    private val progressCard: LoadingCard = activity.findViewById(R.id.dlProgress)
    private val tvError: TextView = activity.findViewById(R.id.dlError)
    /**
     * Result container; setLoading(true) and showError hide it, and only showResult makes it
     * visible again.
     */
    private val card: View = activity.findViewById(R.id.dlResult)
    private val thumb: ImageView = activity.findViewById(R.id.dlThumb)
    private val play: View = activity.findViewById(R.id.dlPlay)
    private val video: VideoView = activity.findViewById(R.id.dlVideo)
    private val tvPlatform: TextView = activity.findViewById(R.id.dlPlatform)
    private val tvDuration: TextView = activity.findViewById(R.id.dlDuration)
    private val tvAuthor: TextView = activity.findViewById(R.id.dlAuthor)
    private val tvMusic: TextView = activity.findViewById(R.id.dlMusic)
    private val tvTitle: TextView = activity.findViewById(R.id.dlTitle)
    private val stats: View = activity.findViewById(R.id.dlStats)
    private val tvViews: TextView = activity.findViewById(R.id.dlViews)
    private val tvLikes: TextView = activity.findViewById(R.id.dlLikes)
    private val tvComments: TextView = activity.findViewById(R.id.dlComments)
    private val tvShares: TextView = activity.findViewById(R.id.dlShares)
    private val formatList: LinearLayout = activity.findViewById(R.id.dlFormats)
    private val platformGroup: ChipGroup = activity.findViewById(R.id.dlPlatforms)

    /**
     * Holds the latest resolved result. Playback and download return early while it is null, and
     * loadThumb compares against it to drop images that belong to an older fetch.
     */
    private var media: MediaInfo? = null
    /**
     * Index into media.formats. It is also valid for cards, because buildFormats adds rows in the
     * same order as the formats.
     */
    private var selected = 0
    /**
     * One entry per format row: the row view, its radio icon and its format, used by
     * refreshSelection to restyle the rows.
     */
    private val cards = ArrayList<Triple<View, ImageView, MediaFormat>>()

    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread and can update views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared by finishTracking and destroy; a tick that is already queued sees false and exits
     * without rescheduling.
     */
    private var polling = false

    init {
        // The parent uses its background as its outline and clips to it, so the thumbnail and
        // anything drawn inside that parent follow the background's shape.
        thumb.outlineProvider = ViewOutlineProvider.BACKGROUND
        (thumb.parent as View).apply {
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }

        // Platform chips are built only once, here, so the list is fixed for the life of the
        // controller.
        buildPlatforms()

        btnPaste.setOnClickListener { paste() }
        btnFetch.setOnClickListener { fetch() }
        btnDownload.setOnClickListener { download() }
        play.setOnClickListener { startPlayback() }
        // A tap on the thumbnail starts playback only while the play button is visible, which
        // means a direct video or audio format exists and playback is not already under way.
        thumb.setOnClickListener { if (play.visibility == View.VISIBLE) startPlayback() }

        // Returning true consumes the Go action; any other IME action returns false and keeps its
        // default handling.
        etUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                fetch(); true
            } else false
        }
    }

    /** Isi kolom URL lalu langsung ambil info medianya. */
    fun fetchUrl(url: String) {
        etUrl.setText(url)
        fetch()
    }

    /**
     * Converts dip to pixels and truncates toward zero; for example, at a density of 2.75, dp(12)
     * gives 33.0 and then 33.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(),
            activity.resources.displayMetrics
        ).toInt()

    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    private fun paste() {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read, coerced to text and trimmed; a missing clip, an empty
        // clip or whitespace-only text all lead to the toast.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(activity)?.toString()?.trim()
        if (!text.isNullOrEmpty()) {
            etUrl.setText(text)
            // Places the caret after the pasted text.
            etUrl.setSelection(etUrl.text?.length ?: 0)
        } else {
            CuteToast.show(activity, activity.getString(R.string.clipboard_empty))
        }
    }

    private fun buildPlatforms() {
        for (p in DownloadPlatforms.all) {
            val label = "●  ${p.name}"
            val span = SpannableString(label)
            // The span covers only index 0..1, so just the leading bullet takes the platform
            // colour and the name keeps the primary text colour.
            span.setSpan(ForegroundColorSpan(p.color), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val chip = TextView(activity).apply {
                text = span
                setTextColor(color(R.color.text_primary))
                textSize = 12.5f
                setBackgroundResource(R.drawable.bg_domain)
                setPadding(dp(12), dp(7), dp(12), dp(7))
            }
            platformGroup.addView(chip)
        }
        // Chip "dan lainnya" emas
        platformGroup.addView(TextView(activity).apply {
            text = "+ dan lainnya"
            setTextColor(color(R.color.accent))
            textSize = 12.5f
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_chip_gold)
            setPadding(dp(12), dp(7), dp(12), dp(7))
        })
    }

    private fun fetch() {
        // A null editor text becomes an empty string, so the empty check also covers that case.
        val url = etUrl.text?.toString()?.trim().orEmpty()
        if (url.isEmpty()) {
            showError(activity.getString(R.string.err_empty)); return
        }
        activity.hideKeyboard(etUrl)
        loading.setMessage(
            activity.getString(R.string.dl_fetch_title),
            activity.getString(R.string.dl_fetch_sub)
        )
        // Hides any earlier error and result card and disables the fetch button before the
        // background work begins.
        setLoading(true)
        executor.execute {
            try {
                // Runs on the executor. Every outcome is posted back to the UI thread and skipped
                // once the activity is finishing.
                val info = OmdownClient.resolveMedia(url)
                activity.runOnUiThread { if (!activity.isFinishing) showResult(info) }
            } catch (e: OmdownException) {
                // Messages from OmdownException are shown as they are. Any other exception gets a
                // generic prefix, and falls back to the exception class's simple name when it has
                // no message.
                activity.runOnUiThread { if (!activity.isFinishing) showError(e.message ?: "Terjadi kesalahan") }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (!activity.isFinishing) {
                        showError("Terjadi kesalahan: ${e.message ?: e.javaClass.simpleName}")
                    }
                }
            }
        }
    }

    /**
     * Turning loading off only hides the spinner and re-enables fetch; the caller decides whether
     * to show the card or the error.
     */
    private fun setLoading(on: Boolean) {
        loading.visibility = if (on) View.VISIBLE else View.GONE
        btnFetch.isEnabled = !on
        if (on) { tvError.visibility = View.GONE; card.visibility = View.GONE }
    }

    private fun showError(msg: String) {
        setLoading(false)
        card.visibility = View.GONE
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    /**
     * A null, empty or whitespace-only value collapses the view with GONE, so it takes no space.
     */
    private fun setOrHide(tv: TextView, value: String?) {
        if (!value.isNullOrBlank()) { tv.text = value; tv.visibility = View.VISIBLE }
        else tv.visibility = View.GONE
    }

    /**
     * A null stat becomes INVISIBLE rather than GONE, so it keeps its slot and the other stats do
     * not shift. The value part, range 0 until value.length, is bold, coloured and scaled 1.15×.
     * For example, "1.2K" plus a label gives "1.2K  label", with the spans covering indices 0..4.
     */
    private fun stat(tv: TextView, value: String?, labelRes: Int) {
        if (value == null) { tv.visibility = View.INVISIBLE; return }
        val label = activity.getString(labelRes)
        val full = "$value  $label"
        val span = SpannableString(full)
        span.setSpan(StyleSpan(Typeface.BOLD), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(ForegroundColorSpan(color(R.color.text_primary)), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(RelativeSizeSpan(1.15f), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = span
        tv.visibility = View.VISIBLE
    }

    // ── Tampilkan info media ─────────────────────────────────────────────

    private fun showResult(m: MediaInfo) {
        setLoading(false)
        media = m
        // Stops any video from the previous result and brings the thumbnail back before the new
        // data is shown.
        stopPlayback()
        tvError.visibility = View.GONE

        // Badge platform, huruf pertama dibuat kapital
        val platformLabel = m.platform.let {
            // Upper-cases only the first character; for example, "abc" becomes "Abc". An empty
            // platform string is left as it is.
            if (it.isEmpty()) it else it.substring(0, 1).uppercase() + it.substring(1)
        }
        tvPlatform.text = platformLabel

        setOrHide(tvDuration, m.duration)
        setOrHide(tvAuthor, m.author)
        setOrHide(tvMusic, m.music?.let { "♫  $it" })

        tvTitle.text = m.title

        // Tombol putar hanya muncul bila ada video/audio langsung
        val canPlay = m.formats.any {
            (it.kind == "video" || it.kind == "audio") && it.direct
        }
        // The play button needs at least one format whose kind is video or audio and that is
        // direct. Image-only results and non-direct formats hide it.
        play.visibility = if (canPlay) View.VISIBLE else View.GONE

        // Baris statistik
        val anyStat = listOf(m.views, m.likes, m.comments, m.shares).any { it != null }
        // The whole row is hidden only when all four stats are null; otherwise the null ones just
        // become invisible.
        stats.visibility = if (anyStat) View.VISIBLE else View.GONE
        stat(tvViews, m.views, R.string.dl_stat_views)
        stat(tvLikes, m.likes, R.string.dl_stat_likes)
        stat(tvComments, m.comments, R.string.dl_stat_comments)
        stat(tvShares, m.shares, R.string.dl_stat_shares)

        // Thumbnail
        thumb.setImageDrawable(null)
        // The old image is cleared first so it does not stay on screen while the new one loads. A
        // null thumbnail leaves the view empty.
        m.thumbnail?.let { loadThumb(it) }

        // Daftar format
        buildFormats(m)
        card.visibility = View.VISIBLE
    }

    /**
     * The whole response body is read into memory. A bounds-only decode reads the width, and the
     * sample size doubles until the width divided by it is at most 1400. For example, width 4000
     * gives 4000, then 2000, then 1000, so the sample is 4. If the bounds decode fails, outWidth
     * is not positive, the loop never runs and the sample stays 1.
     */
    private fun loadThumb(url: String) {
        executor.execute {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 15000
                    setRequestProperty("User-Agent", OmdownClient.USER_AGENT)
                }
                val bytes = conn.inputStream.use { it.readBytes() }
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                var sample = 1
                while (opts.outWidth / sample > 1400) sample *= 2
                val bmp = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                )
                if (bmp != null) activity.runOnUiThread {
                    // Only applied if the current result still has this thumbnail URL, so a slow
                    // download from an earlier fetch cannot overwrite a newer result.
                    if (!activity.isFinishing && media?.thumbnail == url)
                        thumb.setImageBitmap(bmp)
                }
            } catch (_: Exception) { /* thumbnail opsional */ }
        }
    }

    /**
     * A blank subtitle falls back to a text based on kind; for example, audio with ext "m4a" gives
     * "Audio M4A · Kualitas Asli".
     */
    private fun subtitleOf(f: MediaFormat): String {
        if (!f.subtitle.isBlank()) return f.subtitle
        return when (f.kind) {
            "audio" -> "Audio ${f.ext.uppercase()} · Kualitas Asli"
            "image" -> "Foto · Kualitas Asli"
            else -> "Kualitas Asli"
        }
    }

    private fun buildFormats(m: MediaInfo) {
        // The old rows and cards are cleared together so row indices stay aligned with m.formats.
        formatList.removeAllViews()
        cards.clear()
        // Terpilih awal: format video langsung pertama, lalu format apa pun yang bisa diunduh
        selected = m.formats.indexOfFirst { it.kind == "video" && it.direct }.let {
            // Falls back to the first format that is direct or has an archive, and then to 0. For
            // example, [image with archive, audio direct] selects 0, because the image's archive
            // counts as downloadable. With no formats, selected is 0 and no rows exist.
            if (it >= 0) it else m.formats.indexOfFirst { f -> f.direct || f.archive != null }
                .let { i -> if (i >= 0) i else 0 }
        }

        m.formats.forEachIndexed { i, f ->
            val radio = ImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(dp(22), dp(22))
            }
            val texts = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Weight 1 with zero width lets the text column fill the remaining width, which
                // pushes the optional size chip to the end of the row.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = dp(12); marginEnd = dp(8) }
            }
            texts.addView(TextView(activity).apply {
                text = f.label
                setTextColor(color(R.color.text_primary))
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
            texts.addView(TextView(activity).apply {
                text = subtitleOf(f)
                setTextColor(color(R.color.text_secondary))
                textSize = 12f
            })

            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(13), dp(14), dp(13))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10) }
                addView(radio)
                addView(texts)
                f.sizeText?.let { sz ->
                    addView(TextView(activity).apply {
                        text = sz
                        setTextColor(color(R.color.accent))
                        textSize = 11.5f
                        setTypeface(typeface, Typeface.BOLD)
                        setBackgroundResource(R.drawable.bg_chip_gold)
                        setPadding(dp(10), dp(4), dp(10), dp(4))
                    })
                }
                // Each listener captures its own index i; the tap only moves the selection and
                // restyles the rows, and starts neither playback nor download.
                setOnClickListener { selected = i; refreshSelection() }
            }
            cards.add(Triple(row, radio, f))
            formatList.addView(row)
        }
        // Applies the initial selection styling once all rows exist.
        refreshSelection()
    }

    private fun refreshSelection() {
        // Every row is restyled on each call, so exactly the row at selected looks chosen, or none
        // if selected is outside the list.
        cards.forEachIndexed { i, (row, radio, _) ->
            val on = i == selected
            row.setBackgroundResource(
                if (on) R.drawable.bg_format_selected else R.drawable.bg_format
            )
            radio.setImageResource(if (on) R.drawable.radio_on else R.drawable.radio_off)
        }
    }

    // ── Pemutar video ──────────────────────────────────────────────────────

    private fun streamHeaders(url: String, cookie: String): Map<String, String> {
        // The User-Agent is always sent. Origin, Referer and the cookie are added only for hosts
        // ending in the matched suffix, and the cookie is added only when it is non-empty.
        val h = HashMap<String, String>()
        h["User-Agent"] = OmdownClient.USER_AGENT
        val host = Uri.parse(url).host.orEmpty()
        if (host.endsWith("omdown.site")) {
            h["Origin"] = OmdownClient.ORIGIN
            h["Referer"] = OmdownClient.REFERER
            if (cookie.isNotEmpty()) h["Cookie"] = cookie
        }
        return h
    }

    private fun startPlayback() {
        val m = media ?: return
        // Uses the selected format if it is a direct video or audio, otherwise the first direct
        // video, otherwise the first direct audio. A chosen format with a null downloadUrl also
        // leads to the toast.
        val fmt = m.formats.getOrNull(selected)
            ?.takeIf { it.direct && (it.kind == "video" || it.kind == "audio") }
            ?: m.formats.firstOrNull { it.direct && it.kind == "video" }
            ?: m.formats.firstOrNull { it.direct && it.kind == "audio" }
        val url = fmt?.downloadUrl ?: run {
            CuteToast.show(activity, "Yah, nggak ada video yang bisa diputar nih bub 🥺")
            return
        }

        CuteToast.show(activity, "Bentar ya bub, videonya lagi disiapin… 🎬")
        play.visibility = View.GONE
        // The thumbnail stays visible while the stream prepares and is hidden only in the prepared
        // listener, so the image shows during buffering.
        video.visibility = View.VISIBLE

        // A fresh MediaController is attached on every start.
        val mc = MediaController(activity)
        mc.setAnchorView(video)
        video.setMediaController(mc)
        video.setOnPreparedListener { mp ->
            mp.isLooping = false
            thumb.visibility = View.INVISIBLE
            video.start()
        }
        // Only the play button comes back on completion; the video view remains shown until
        // stopPlayback runs.
        video.setOnCompletionListener { play.visibility = View.VISIBLE }
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog. stopPlayback has already restored the thumbnail.
        video.setOnErrorListener { _, _, _ ->
            stopPlayback()
            CuteToast.show(
                activity,
                "Huhu videonya nggak mau main di sini, unduh aja yuk bub 🥹",
                true
            )
            true
        }
        // Starts preparing with the same header rules as downloads; playback itself begins in the
        // prepared listener.
        video.setVideoURI(Uri.parse(url), streamHeaders(url, m.cookie))
    }

    private fun stopPlayback() {
        // Any exception from stopping the player is ignored, so the visibility reset below always
        // runs.
        try { video.stopPlayback() } catch (_: Exception) {}
        video.visibility = View.GONE
        thumb.visibility = View.VISIBLE
    }

    /**
     * For the host to call when the screen loses focus; it does nothing unless something is
     * playing.
     */
    fun pause() {
        if (video.isPlaying) video.pause()
    }

    // ── Unduhan ────────────────────────────────────────────────────────────

    private fun safe(s: String): String {
        // Each run of the characters \ / : * ? " < > | becomes a single underscore. For example,
        // "a/b: c" gives "a_b_ c". Whitespace runs then collapse to one space, the string is
        // trimmed and cut to 80 characters, and an empty result falls back to a fixed name.
        var c = s.replace(Regex("[\\\\/:*?\"<>|]+"), "_")
        c = c.replace(Regex("\\s+"), " ").trim().take(80)
        return c.ifEmpty { "muui" }
    }

    /**
     * Saves into a subfolder of the public Downloads directory and keeps the notification visible
     * through completion. It applies the same host-specific headers as streamHeaders and returns
     * the DownloadManager id that is later polled.
     */
    private fun enqueue(dm: DownloadManager, url: String, name: String, title: String, cookie: String): Long {
        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle(title)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, "MuuiShortlinks/$name"
            )
            .addRequestHeader("User-Agent", OmdownClient.USER_AGENT)
            .addRequestHeader("Accept", "*/*")
        val host = Uri.parse(url).host.orEmpty()
        if (host.endsWith("omdown.site")) {
            req.addRequestHeader("Origin", OmdownClient.ORIGIN)
            req.addRequestHeader("Referer", OmdownClient.REFERER)
            if (cookie.isNotEmpty()) req.addRequestHeader("Cookie", cookie)
        }
        return dm.enqueue(req)
    }

    private fun download() {
        val m = media ?: return
        // Needs both a result and a valid selected index; with no formats, getOrNull returns null
        // and nothing happens.
        val fmt = m.formats.getOrNull(selected) ?: return
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val base = safe(m.title)
        try {
            val ids = ArrayList<Long>()
            when {
                fmt.direct -> {
                    // A direct format is expected to carry downloadUrl. If it is null, the
                    // resulting exception is caught below and shown as a failed start. The file
                    // name is the sanitized title, a dash, the sanitized format id and the
                    // extension.
                    val url = fmt.downloadUrl!!
                    ids.add(enqueue(dm, url, "$base-${safe(fmt.id)}.${fmt.ext}", m.title, m.cookie))
                    CuteToast.show(activity, activity.getString(R.string.dl_started))
                }
                fmt.files.isNotEmpty() -> {
                    // Multi-file formats enqueue one request per file, named only by each
                    // sanitized file name without the title prefix.
                    fmt.files.forEach { f ->
                        ids.add(enqueue(dm, f.url, safe(f.name), m.title, m.cookie))
                    }
                    CuteToast.show(
                        activity,
                        activity.getString(R.string.dl_started_many, fmt.files.size)
                    )
                }
                else -> CuteToast.show(activity, activity.getString(R.string.dl_no_format))
            }
            // Tracking starts only when at least one request was enqueued; the no-format branch
            // leaves the UI unchanged.
            if (ids.isNotEmpty()) trackDownloads(dm, ids)
        } catch (e: Exception) {
            // Any exception thrown while building or enqueuing requests ends up here. Requests
            // enqueued before the failure are not tracked.
            CuteToast.show(activity, "Aduh unduhannya gagal mulai bub 😭 (${e.message})")
        }
    }

    /**
     * Pantau progres unduhan dan tampilkan toast sukses/gagal secara otomatis.
     */
    private fun trackDownloads(dm: DownloadManager, ids: List<Long>) {
        progressCard.setMessage(
            activity.getString(R.string.dl_prog_title),
            activity.getString(R.string.dl_prog_sub)
        )
        progressCard.visibility = View.VISIBLE
        btnDownload.isEnabled = false
        // The download button stays disabled until finishTracking, so only one tracking loop is
        // started from the button at a time.
        polling = true

        // Each tick queries every id together and sums bytes across them; the sums are kept per
        // tick, not across ticks.
        val tick = object : Runnable {
            override fun run() {
                if (!polling) return
                var done = 0; var failed = false
                var got = 0L; var total = 0L; var knownTotal = true
                val c: Cursor? = dm.query(
                    DownloadManager.Query().setFilterById(*ids.toLongArray())
                )
                c?.use { cur ->
                    val iStatus = cur.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val iSoFar = cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val iTotal = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    // A download removed from the system (cancelled from its notification) has no
                    // row left, so the set can no longer complete; it counts as a failure.
                    if (cur.count < ids.size) failed = true
                    while (cur.moveToNext()) {
                        when (cur.getInt(iStatus)) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                // A finished download adds its downloaded bytes to both got and
                                // total, so it counts as 100 % of its own size.
                                done++
                                got += cur.getLong(iSoFar); total += cur.getLong(iSoFar)
                            }
                            DownloadManager.STATUS_FAILED -> failed = true
                            else -> {
                                got += cur.getLong(iSoFar)
                                val t = cur.getLong(iTotal)
                                // A single in-progress download without a known size makes the
                                // whole tick show indeterminate progress.
                                if (t <= 0) knownTotal = false else total += t
                            }
                        }
                    }
                }
                when {
                    // Any failure ends tracking at once, even while other downloads are still
                    // running, and it is checked before completion.
                    failed -> {
                        finishTracking()
                        CuteToast.show(activity, activity.getString(R.string.dl_failed), true)
                    }
                    done >= ids.size -> {
                        finishTracking()
                        CuteToast.show(activity, activity.getString(R.string.dl_done), true)
                    }
                    else -> {
                        if (knownTotal && total > 0) {
                            // Computed in Long before conversion; for example, got 3,000,000 of
                            // total 12,000,000 gives 25.
                            val pct = (got * 100 / total).toInt()
                            progressCard.setProgress(pct)
                            progressCard.setSub(
                                activity.getString(R.string.dl_prog_pct, pct)
                            )
                        } else {
                            progressCard.showIndeterminate()
                        }
                        // Reschedules itself every 400 ms until a failure, completion,
                        // finishTracking or destroy stops it.
                        handler.postDelayed(this, 400)
                    }
                }
            }
        }
        // The first check runs on the next main-loop pass rather than after a delay.
        handler.post(tick)
    }

    private fun finishTracking() {
        polling = false
        progressCard.visibility = View.GONE
        btnDownload.isEnabled = true
    }

    /**
     * Clears the flag and removes every pending callback on the handler, so no queued tick touches
     * views after the host is gone.
     */
    fun destroy() {
        polling = false
        handler.removeCallbacksAndMessages(null)
    }
}
