/*
 * Hosts the main screen, which has two tabs: one that resolves a shortlink into its destination
 * and one that hands supported links to the downloader. A bypass runs as a foreground service
 * started from here. Its progress and outcome come back only through the shared BypassState; the
 * activity listens to it between onStart and onStop and draws the loading, result or error view
 * from it. Every launch and resume first passes an access-window check, which can block the screen
 * with a dialog that cannot be dismissed. The single-thread executor is shared with the
 * downloader, and onDestroy shuts it down.
 */
package com.norronex.gaspass

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * This executor has one thread, so tasks run in submission order. The warm-up submitted in
     * onCreate therefore runs before any downloader work queued on the same executor.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var etUrl: TextInputEditText
    private lateinit var btnPaste: MaterialButton
    private lateinit var btnBypass: MaterialButton
    private lateinit var btnCopy: MaterialButton
    private lateinit var btnOpen: MaterialButton
    private lateinit var btnShare: MaterialButton
    private lateinit var loadingBox: View
    private lateinit var tvError: TextView
    private lateinit var tvProvider: TextView
    private lateinit var tvResult: TextView
    private lateinit var cardResult: View

    /**
     * Holds the access dialog while it is showing, so repeated checks from onCreate and onResume
     * never stack a second copy. The dismiss listener clears it.
     */
    private var accessDialog: AlertDialog? = null

    /**
     * Holds the last URL shown by showResult. Copy, open and share read it and do nothing while it
     * is null.
     */
    private var resultUrl: String? = null

    // Downloader
    private lateinit var tabSkip: TextView
    private lateinit var tabDl: TextView
    private lateinit var paneSkip: View
    private lateinit var paneDl: View
    private lateinit var downloader: DownloaderController
    private lateinit var updateFlow: UpdateFlow

    /**
     * It must be registered as a field initializer, because registerForActivityResult has to be
     * called before the activity reaches STARTED. The callback reports whether the user granted
     * the permission.
     */
    private val notifPermLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        CuteToast.show(this, getString(if (granted) R.string.notif_granted else R.string.notif_denied), !granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        etUrl = findViewById(R.id.etUrl)
        btnPaste = findViewById(R.id.btnPaste)
        btnBypass = findViewById(R.id.btnBypass)
        btnCopy = findViewById(R.id.btnCopy)
        btnOpen = findViewById(R.id.btnOpen)
        btnShare = findViewById(R.id.btnShare)
        loadingBox = findViewById(R.id.loadingBox)
        // customised loading message + preload the mascot frames
        (loadingBox as LoadingCard).setMessage(
            getString(R.string.bp_loading_title),
            getString(R.string.bp_loading_sub)
        )
        MascotFrames.preload(this)
        // providerList must be assigned before buildProviderList fills it. Otherwise that call
        // would hit an uninitialised lateinit.
        providerList = findViewById(R.id.providerList)
        // brand the header with this build's title
        findViewById<TextView>(R.id.tvTitle).text = Branding.title(this)
        buildProviderList()
        tvError = findViewById(R.id.tvError)
        tvProvider = findViewById(R.id.tvProvider)
        tvResult = findViewById(R.id.tvResult)
        cardResult = findViewById(R.id.cardResult)
        cardMultiLinks = findViewById(R.id.cardMultiLinks)
        multiLinksList = findViewById(R.id.multiLinksList)
        // warm up the bypasser in the background
        executor.execute { Bypasser.warmUp() }
        downloader = DownloaderController(this, executor)
        updateFlow = UpdateFlow(this)
        tabSkip = findViewById(R.id.tabSkip)
        tabDl = findViewById(R.id.tabDl)
        paneSkip = findViewById(R.id.paneSkip)
        paneDl = findViewById(R.id.paneDl)
        tabSkip.setOnClickListener { selectTab(false) }
        tabDl.setOnClickListener { selectTab(true) }

        btnPaste.setOnClickListener { pasteFromClipboard() }
        btnBypass.setOnClickListener { startBypass() }
        btnCopy.setOnClickListener { copyResult() }
        btnOpen.setOnClickListener { openResult() }
        btnShare.setOnClickListener { shareResult() }
        findViewById<TextView>(R.id.btnTheme).setOnClickListener { showThemePicker() }

        etUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                startBypass(); true
            } else false
        }

        // This runs after the tab views are assigned, because applySavedTheme reads paneDl's
        // visibility to decide which tab to style as active.
        applySavedTheme()
        // Shared-intent handling and the first-run popup happen only when the access window is
        // active. A recreated activity (non-null savedInstanceState) skips the popup, so rotation
        // does not show it again.
        if (enforceAccessWindow()) {
            handleSharedIntent(intent)
            // only once access is confirmed
            if (savedInstanceState == null) {
                // show the dev popup, then request notification permission
                DevPopup.show(this) { requestNotificationPermission() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // While the activity is visible, state changes are pushed through this listener. The
        // immediate sync then catches up on any change that happened while it was stopped, such as
        // a bypass that finished in the background.
        BypassState.listener = { syncBypassState() }
        syncBypassState()
    }

    /**
     * Reflect the shared bypass state in the UI: the loading card is shown
     * while a bypass runs, and a finished result or error is surfaced once.
     */
    private fun syncBypassState() {
        // Only the unseen flag lets DONE or ERROR reach the UI, and markSeen clears it first. A
        // later onStart therefore finds the same phase but does not show the result or error
        // again. Any other phase leaves the current views untouched.
        when (BypassState.phase) {
            BypassState.Phase.RUNNING -> setLoading(true)
            BypassState.Phase.DONE -> if (BypassState.unseen) {
                BypassState.markSeen()
                BypassState.result?.let { showResult(it) }
            }
            BypassState.Phase.ERROR -> if (BypassState.unseen) {
                BypassState.markSeen()
                showError(BypassState.error ?: "Terjadi kesalahan")
            }
            else -> Unit
        }
    }

    override fun onStop() {
        // Clearing the listener stops BypassState from touching views while the activity is not
        // visible.
        BypassState.listener = null
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // The check runs again on every resume. Returning to the app after the window closes
        // therefore brings up the blocking dialog. Right after onCreate has shown it, the
        // isShowing guard makes this call return false without building a duplicate.
        enforceAccessWindow()
        updateFlow.onResume()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission on Android 13+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Returns true only in the ACTIVE state. Every other state shows the dialog, or leaves the
     * existing one up, and returns false, so callers can gate work on the result. Any non-EXPIRED
     * state gets the "not yet" wording.
     */
    private fun enforceAccessWindow(): Boolean {
        val state = AccessWindow.currentState()
        if (state == AccessWindow.State.ACTIVE) return true

        if (accessDialog?.isShowing == true) return false

        val expired = state == AccessWindow.State.EXPIRED
        val dialogView = layoutInflater.inflate(R.layout.dialog_expired, null)
        dialogView.findViewById<TextView>(R.id.expiredTitle).text =
            if (expired) "Yahh, masa aktifnya habis!" else "Tunggu bentar yaa!"
        dialogView.findViewById<TextView>(R.id.expiredMessage).text =
            if (expired) {
                "Masa pakai MuuiShortlinks untuk versi ini berakhir pada " +
                    "24 Desember 2026 pukul 23.59.\n\n" +
                    "Mau lanjut seru-seruan? Cek saluran update buat info versi " +
                    "terbaru, yaa. Jangan sampai ketinggalan~"
            } else {
                "MuuiShortlinks versi ini baru bisa dipakai mulai " +
                    "11 Desember 2026.\n\nSabar sebentar yaa, nanti balik lagi dan langsung gas!"
            }
        // The dialog cannot be cancelled by back press or outside touch. It stays on screen until
        // the state changes and the activity is recreated or dismisses it.
        val dlg = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dlg.setCanceledOnTouchOutside(false)
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The button starts a view intent only for the expired variant.
        dialogView.findViewById<MaterialButton>(R.id.btnJoinUpdate).setOnClickListener {
            if (expired) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://whatsapp.com/channel/CHANNEL_ID")
                        )
                    )
                } catch (e: Exception) {
                }
            }
        }
        accessDialog = dlg
        dlg.setOnDismissListener { accessDialog = null }
        dlg.show()
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The size is applied after show(), once the dialog window exists. The width is 90% of the
        // screen, e.g. 1080 px wide gives 972 px, and the height wraps its content.
        dlg.window?.setLayout((resources.displayMetrics.widthPixels * 0.9f).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        return false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent() calls see this newest intent rather than the one that
        // first launched the activity.
        setIntent(intent)
        handleSharedIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdownNow()
        downloader.destroy()
        updateFlow.destroy()
    }

    /** Accept a shared URL (ACTION_SEND) and auto-run the bypass. */
    private fun handleSharedIntent(intent: Intent?) {
        // Only ACTION_SEND with a text extra is handled. Other intents, including a plain launcher
        // start, return here.
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        val shared = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        val urlRegex = Regex("https?://\\S+", RegexOption.IGNORE_CASE)
        val url = urlRegex.find(shared)?.value ?: shared.trim()
        // A URL matched by DownloadPlatforms goes to the downloader. Everything else fills the
        // bypass field and starts a bypass immediately.
        if (DownloadPlatforms.matches(url)) {
            // supported download platform -> open the Downloader tab
            selectTab(true)
            downloader.fetchUrl(url)
        } else {
            // anything else -> the shortlink bypass
            selectTab(false)
            etUrl.setText(url)
            startBypass()
        }
    }

    /**
     * The download flag picks the visible pane and the tab styling.
     */
    private fun selectTab(download: Boolean) {
        // leaving the Download tab pauses the downloader
        if (!download) downloader.pause()
        paneSkip.visibility = if (download) View.GONE else View.VISIBLE
        paneDl.visibility = if (download) View.VISIBLE else View.GONE
        styleTab(tabSkip, !download)
        styleTab(tabDl, download)
    }

    /**
     * The active tab gets the selected background tinted with the accent, with onAccent ink. The
     * inactive tab has its background removed (resource 0) and its tint cleared. The same ink
     * colour is applied to both the text and the compound drawable.
     */
    private fun styleTab(tab: TextView, active: Boolean) {
        val p = ThemeManager.palette(this)
        val ink = if (active) p.onAccent else p.textSecondary
        tab.setBackgroundResource(if (active) R.drawable.bg_tab_selected else 0)
        tab.backgroundTintList = if (active) ColorStateList.valueOf(p.accent) else null
        tab.setTextColor(ink)
        tab.compoundDrawableTintList = ColorStateList.valueOf(ink)
    }

    // ── Themes ───────────────────────────────────────────────────────────
    private fun showThemePicker() {
        // The checked item is the saved index, and a click saves `which` as the new index. The
        // order of this array must therefore match the theme indices ThemeManager uses.
        val names = arrayOf("Cherry Pink", "Midnight Blue", "Emerald Green")
        val current = ThemeManager.selected(this)
        AlertDialog.Builder(this)
            .setTitle("Pilih tema Muui")
            .setSingleChoiceItems(names, current) { dialog, which ->
                ThemeManager.save(this, which)
                applySavedTheme()
                dialog.dismiss()
                CuteToast.show(this, "Tema ${names[which]} diterapkan ✨")
            }
            .setNegativeButton("Tutup", null)
            .show()
    }

    private fun applySavedTheme() {
        ThemeManager.apply(this, findViewById<View>(android.R.id.content))
        // re-apply the active tab styling so it picks up the new palette
        val downloadActive = paneDl.visibility == View.VISIBLE
        styleTab(tabSkip, !downloadActive)
        styleTab(tabDl, downloadActive)
    }

    private fun pasteFromClipboard() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip
        // Only the first clip item is used. coerceToText turns non-text items, such as URIs, into
        // text, and blank text after trimming counts as empty.
        val text = if (clip != null && clip.itemCount > 0) {
            clip.getItemAt(0).coerceToText(this)?.toString()?.trim()
        } else null
        if (text.isNullOrEmpty()) {
            CuteToast.show(this, getString(R.string.clipboard_empty))
        } else {
            etUrl.setText(text)
            // Puts the cursor at the end of the pasted text.
            etUrl.setSelection(etUrl.text?.length ?: 0)
        }
    }

    private fun startBypass() {
        val url = etUrl.text?.toString()?.trim().orEmpty()
        if (url.isEmpty()) {
            showError(getString(R.string.err_empty))
            return
        }
        hideKeyboard(etUrl)
        // Loading is shown before the service starts. The result does not come back from this
        // call; it arrives later through BypassState and syncBypassState.
        setLoading(true)
        // Run the bypass in a foreground service so it keeps going even if the
        // user leaves the app.
        try {
            // If starting the service throws, the error message replaces the loading state. It
            // falls back to the exception class name when there is no message.
            ContextCompat.startForegroundService(this, BypassService.intent(this, url))
        } catch (e: Exception) {
            showError("Gagal menjalankan bypass: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Turning loading on hides the error, result and multi-link views. Turning it off hides
     * nothing, so showResult and showError decide what appears next.
     */
    private fun setLoading(loading: Boolean) {
        loadingBox.visibility = if (loading) View.VISIBLE else View.GONE
        btnBypass.isEnabled = !loading
        if (loading) {
            tvError.visibility = View.GONE
            cardResult.visibility = View.GONE
            cardMultiLinks.visibility = View.GONE
        }
    }

    private fun showResult(r: BypassResult) {
        setLoading(false)
        resultUrl = r.url
        // The provider line joins the provider name and hostname with a bullet.
        tvProvider.text = "${r.provider.provider} • ${r.provider.hostname}"
        tvResult.text = r.url
        tvError.visibility = View.GONE
        cardResult.visibility = View.VISIBLE
        renderMultiLinks(r.urls)
    }

    private lateinit var cardMultiLinks: View
    private lateinit var multiLinksList: LinearLayout
    private lateinit var providerList: LinearLayout

    /**
     * Old rows are removed first, so results never accumulate across bypasses. Zero or one URL
     * hides the card. For three URLs it builds three rows, with top margins of 0, 14 and 14 dp.
     */
    private fun renderMultiLinks(urls: List<String>) {
        multiLinksList.removeAllViews()
        // only meaningful when there are 2+ links; a single link is already
        // shown in the result card
        if (urls.size <= 1) {
            cardMultiLinks.visibility = View.GONE
            return
        }
        val accent = ThemeManager.palette(this).accent
        urls.forEachIndexed { index, url ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                if (index > 0) lp.topMargin = dp(14)
                layoutParams = lp
            }
            val link = TextView(this).apply {
                text = url
                setTextColor(accent)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
                setTextIsSelectable(true)
                paint.isUnderlineText = true
                // Each row's link opens its own captured URL, not resultUrl. A missing browser
                // shows a toast instead of crashing.
                setOnClickListener {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        CuteToast.show(this@MainActivity, getString(R.string.err_no_browser))
                    }
                }
            }
            row.addView(link)
            val copy = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = getString(R.string.btn_copy)
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.topMargin = dp(8)
                layoutParams = lp
                // Each row's copy button copies its own URL, independent of the main copy button.
                setOnClickListener {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("MuuiShortlinks", url))
                    CuteToast.show(this@MainActivity, getString(R.string.copied))
                }
            }
            row.addView(copy)
            multiLinksList.addView(row)
        }
        cardMultiLinks.visibility = View.VISIBLE
    }

    /**
     * Hides both result cards so a stale result never sits next to the new error message.
     */
    private fun showError(msg: String) {
        setLoading(false)
        cardResult.visibility = View.GONE
        cardMultiLinks.visibility = View.GONE
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero. At density 2.75,
     * dp(14) gives 38.5, which becomes 38 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
        ).toInt()

    /**
     * Builds one card per entry in Providers.all: a bold name, then a chip group of its domains.
     * The text colours are read from the palette once, at build time.
     */
    private fun buildProviderList() {
        val palette = ThemeManager.palette(this)
        val accent = palette.accent
        val primary = palette.textPrimary
        for (p in Providers.all) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10) }
            }
            val name = TextView(this).apply {
                text = p.name
                setTextColor(primary)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTypeface(typeface, Typeface.BOLD)
            }
            card.addView(name)
            val chips = ChipGroup(this).apply {
                chipSpacingHorizontal = dp(6)
                chipSpacingVertical = dp(6)
                setPadding(0, dp(8), 0, 0)
            }
            for (d in p.domains) {
                val tv = TextView(this).apply {
                    text = d
                    setTextColor(accent)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                    setBackgroundResource(R.drawable.bg_domain)
                    setPadding(dp(10), dp(5), dp(10), dp(5))
                }
                chips.addView(tv)
            }
            card.addView(chips)
            providerList.addView(card)
        }
    }

    private fun copyResult() {
        val url = resultUrl ?: return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("MuuiShortlinks", url))
        CuteToast.show(this, getString(R.string.copied))
    }

    private fun openResult() {
        val url = resultUrl ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            CuteToast.show(this, getString(R.string.err_no_browser))
        }
    }

    private fun shareResult() {
        val url = resultUrl ?: return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        // The chooser lets the user pick the target app each time instead of using a saved
        // default.
        startActivity(Intent.createChooser(send, getString(R.string.btn_share)))
    }
}
