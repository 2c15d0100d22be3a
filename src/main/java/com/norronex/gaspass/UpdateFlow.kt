/*
 * Drives an in-app update prompt inside a host activity. On resume it either finishes an install
 * that was waiting on the install-permission settings screen, or starts a throttled background
 * check through UpdateManager.fetchLatest. A non-null result builds a dialog that cannot be
 * cancelled. Its button downloads and verifies the APK on a worker thread, posts progress and the
 * outcome back through the main-thread handler, and passes the file to launchInstaller. The flags
 * checking, busy and awaitingPermission, and the fields info and pendingFile, are changed only on
 * the main thread. Running animators are kept in pulse and loops so that dismiss and destroy can
 * cancel them.
 */
package com.norronex.gaspass

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File

/**
 * The update experience: a check, a friendly dialog, and the download /
 * install flow. Drop one instance into a hosting [androidx.appcompat.app.AppCompatActivity]:
 * it checks on [onResume] and is torn down via [destroy].
 *
 * Everything heavy (network, download, verification) runs off the main thread;
 * the install always starts from the UI thread. State survives being
 * sent to the install-permission settings screen, so a first-time
 * "allow this source" detour lands the user straight back in the flow.
 */
class UpdateFlow(private val activity: AppCompatActivity) {

    /**
     * Every worker-thread result and download progress tick is posted through this handler, so
     * views and flags change only on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // dialog + transient state
    private var dialog: AlertDialog? = null
    /**
     * Set by show(); onUpdateClicked returns early while it is null.
     */
    private var info: UpdateInfo? = null
    /**
     * True while a fetch thread is running, which stops a second concurrent check; the posted
     * callback clears it before the alive test, so a finishing activity never leaves it stuck.
     */
    private var checking = false
    /**
     * Blocks a second download from repeated taps; both the success post and the failure post
     * reset it.
     */
    private var busy = false
    /**
     * Set when launchInstaller sends the user to settings; onResume consumes it only once
     * canInstall reports true, otherwise it falls through to check(), which returns while the
     * dialog is still showing.
     */
    private var awaitingPermission = false
    /**
     * The last APK given to launchInstaller, kept so the install can resume after the settings
     * detour.
     */
    private var pendingFile: File? = null

    // views of the currently attached dialog
    private var btn: MaterialButton? = null
    /**
     * These stay null until show() inflates the dialog, and every use goes through ?., so earlier
     * calls do nothing.
     */
    private var progress: LinearProgressIndicator? = null
    private var status: TextView? = null

    // attention animations
    private var pulse: Animator? = null
    /**
     * Looping avatar and arrow animators from playEntrance; stopAnimations cancels and empties the
     * list.
     */
    private val loops = mutableListOf<Animator>()

    // when the last check, whose outcome was definitive, ran
    // (elapsedRealtime clock — only ever compared against itself);
    // the [MIN_INTERVAL_MS] check cooldown keys off this
    private var lastOkCheck = 0L

    /** Call from the host activity's onResume. */
    fun onResume() {
        // came back from the install-permission settings screen?
        if (awaitingPermission && UpdateManager.canInstall(activity)) {
            // Cleared before installing, so a later resume does not launch the installer a second
            // time unless launchInstaller sets it again.
            awaitingPermission = false
            pendingFile?.let { launchInstaller(it) }
            // Returning here skips check(), so coming back from settings does not also start a
            // fetch.
            return
        }
        check()
    }

    /** Call from the host activity's onDestroy. */
    fun destroy() {
        stopAnimations()
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Every posted callback tests this before touching views, because the activity may finish
     * while a worker thread runs.
     */
    private val alive: Boolean
        get() = !activity.isFinishing && !activity.isDestroyed

    private fun check() {
        if (checking) return
        // a dialog is already on screen (e.g. the user ignored the update
        // and backgrounded the app) → don't start a fetch whose result
        // couldn't be shown anyway
        if (dialog?.isShowing == true) return
        // don't hammer the API on rapid background/foreground toggling
        val now = SystemClock.elapsedRealtime()
        // Zero means no check has succeeded yet, so there is no throttle. Example: a success at
        // elapsed 1,000,000 ms blocks re-checks until 1,900,000 ms.
        if (lastOkCheck != 0L && now - lastOkCheck < MIN_INTERVAL_MS) return
        checking = true
        Thread {
            // runCatching turns any exception from the fetch into a failed Result instead of
            // letting it end the thread.
            val result = runCatching { UpdateManager.fetchLatest() }
            main.post {
                checking = false
                if (!alive) return@post
                result.onSuccess {
                    // definitive answer (update or "you're current") → throttle
                    // re-checks; failures deliberately never set this, so the
                    // next resume retries right away
                    lastOkCheck = SystemClock.elapsedRealtime()
                    // A null result means the app is current, so only a non-null update opens the
                    // dialog.
                    it?.let(::show)
                } // check failures stay silent — never nag about connectivity
            }
        }.start()
    }

    private fun show(update: UpdateInfo) {
        info = update
        // Inflated without a parent because the dialog hosts it through setView.
        val root = activity.layoutInflater.inflate(R.layout.dialog_update, null)

        root.findViewById<TextView>(R.id.tvCurrentVersion).text =
            "v${UpdateManager.currentVersion}"
        root.findViewById<TextView>(R.id.tvLatestVersion).text = "v${update.versionName}"
        root.findViewById<TextView>(R.id.tvChangelog).text = update.changelog

        btn = root.findViewById(R.id.btnUpdateNow)
        progress = root.findViewById(R.id.updateProgress)
        status = root.findViewById(R.id.tvUpdateStatus)
        btn?.setOnClickListener { onUpdateClicked() }

        // hide the magic until the entrance animation reveals it
        prepareEntrance(root)

        // non-dismissable: an update prompt you can ignore is just a banner
        val d = AlertDialog.Builder(activity).setView(root).setCancelable(false).create()
        // Together with setCancelable(false), this ignores both back presses and outside taps;
        // only destroy() or another dismiss closes the dialog.
        d.setCanceledOnTouchOutside(false)
        // window background/dim are owned by the animation from frame one
        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The dim starts at zero so that playEntrance can fade it up to 0.72.
        d.window?.setDimAmount(0f)
        d.setOnDismissListener {
            // a new update dialog may already have replaced this one
            // on screen — don't clear its reference
            stopAnimations()
            // Identity comparison: a dismiss of an older dialog must not null out a newer one.
            if (dialog === d) dialog = null
        }
        dialog = d
        d.show()
        // Runs after show() so the views are attached to the dialog window when their animators
        // start.
        playEntrance(d, root)
        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // card width: 90% of the screen
        d.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.9f).toInt(),
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    private fun onUpdateClicked() {
        val u = info ?: return
        if (busy) return
        // The press bounce plays even when a cached APK short-circuits the download below.
        bounceButton()

        // already downloaded earlier but not installed? reuse the cached APK
        UpdateManager.cachedApk(activity, u)?.let {
            // The download thread is skipped entirely and busy is never set.
            launchInstaller(it)
            return
        }

        busy = true
        stopPulse() // no calls-to-action while work is running
        btn?.isEnabled = false
        // The format argument is the percentage, starting at 0 until the first callback arrives.
        btn?.text = activity.getString(R.string.update_btn_downloading, 0)
        progress?.apply { visibility = View.VISIBLE; isIndeterminate = false; setProgressCompat(0, false) }
        setStatus(activity.getString(R.string.update_status_downloading), error = false)

        Thread {
            try {
                // The progress lambda runs on the download thread, so each percent value is posted
                // to the main thread before it touches the views.
                val apk = UpdateManager.download(activity, u) { percent ->
                    main.post {
                        if (!alive) return@post
                        btn?.text = activity.getString(R.string.update_btn_downloading, percent)
                        progress?.setProgressCompat(percent, true)
                    }
                }
                // verification runs off the main thread as well
                UpdateManager.verify(activity, apk)
                main.post {
                    // busy is reset before the alive test, so the flag is cleared even if the
                    // views are gone.
                    busy = false
                    if (!alive) return@post
                    launchInstaller(apk)
                }
            } catch (e: Exception) {
                // evict possible partial downloads
                File(activity.cacheDir, "updates").listFiles()?.forEach {
                    if (it.name.endsWith(".part")) it.delete()
                }
                main.post {
                    busy = false
                    if (!alive) return@post
                    // An UpdateException message is shown as it is; other exceptions, or a null
                    // message, fall back to the generic string.
                    val msg = (e as? UpdateException)?.message
                        ?: activity.getString(R.string.update_err_generic)
                    showFailure(msg)
                }
            }
        }.start()
    }

    private fun launchInstaller(file: File) {
        // Stored before the permission check so onResume can retry with this file after the
        // settings screen.
        pendingFile = file
        progress?.visibility = View.GONE
        btn?.isEnabled = true
        btn?.text = activity.getString(R.string.update_btn)
        // The pulse was stopped when the download began, so it is restarted here to mark the
        // button as actionable again.
        startPulse()

        if (!UpdateManager.canInstall(activity)) {
            awaitingPermission = true
            setStatus(activity.getString(R.string.update_status_permission), error = false)
            try {
                UpdateManager.openInstallPermissionSettings(activity)
            } catch (e: Exception) {
                // If the settings screen cannot open, the flag is cleared so onResume goes back to
                // checking instead of waiting for a permission change.
                awaitingPermission = false
                setStatus(activity.getString(R.string.update_err_permission), error = true)
            }
            return
        }

        try {
            // Any exception from the install call becomes an error status, and the re-enabled
            // button stays available for another tap.
            UpdateManager.install(activity, file)
            setStatus(activity.getString(R.string.update_status_installer), error = false)
        } catch (e: Exception) {
            setStatus(activity.getString(R.string.update_err_installer), error = true)
        }
    }

    /** Back to an actionable state, with the reason above the button. */
    private fun showFailure(message: String) {
        progress?.visibility = View.GONE
        btn?.isEnabled = true
        // same action, different label — the reason sits above it
        btn?.text = activity.getString(R.string.update_btn_retry)
        setStatus(message, error = true)
        // attention again: the retry is waiting
        startPulse()
    }

    private fun setStatus(text: String, error: Boolean) {
        val s = status ?: return
        // Read before the view is made visible, because the shake below depends on whether the
        // status was already on screen.
        val wasHidden = s.visibility != View.VISIBLE
        s.visibility = View.VISIBLE
        s.text = text
        s.setTextColor(
            activity.getColor(if (error) R.color.error_text else R.color.text_secondary)
        )
        // fade and slide the status in
        s.animate().cancel()
        s.alpha = 0f
        s.translationY = dp(6f)
        s.animate().alpha(1f).translationY(0f).setDuration(260)
            .setInterpolator(DecelerateInterpolator()).start()
        // Example: the first error on a hidden status only fades in, while an error that replaces
        // a visible message also shakes sideways.
        if (error && !wasHidden) {
            // appears over live content → draw the eye to the problem
            ObjectAnimator.ofFloat(s, View.TRANSLATION_X, 0f, -dp(6f), dp(6f), -dp(4f), dp(4f), 0f)
                .setDuration(380).start()
        }
    }

    /**
     * Converts dp to pixels; at density 2.75, 6 dp is 16.5 px.
     */
    private fun dp(v: Float) = v * activity.resources.displayMetrics.density

    // === animation ======================================================

    /** Enter at its gravitational zero — invisible, small, low — so the
     *  real pop-in has something to fall FROM without any jump frame. */
    private fun prepareEntrance(root: View) {
        root.alpha = 0f
        root.scaleX = 0.86f
        root.scaleY = 0.86f
        root.translationY = dp(36f)
        // Only the direct children of updateContent are hidden, and playEntrance animates exactly
        // these children back.
        val content = root.findViewById<ViewGroup>(R.id.updateContent)
        for (i in 0 until content.childCount) {
            content.getChildAt(i).apply {
                alpha = 0f
                translationY = dp(22f)
            }
        }
    }

    /** The 3-layer entrance: dim fade-in, then the card pop-in, then each
     *  child flying up from its own gravitational zero — plus the
     *  delayed attention loops. */
    private fun playEntrance(d: AlertDialog, root: View) {
        // frame: the dim fades in
        ValueAnimator.ofFloat(0f, 0.72f).apply {
            duration = 380
            // Raises the window dim from 0 to 0.72 over 380 ms.
            addUpdateListener { d.window?.setDimAmount(it.animatedValue as Float) }
        }.start()

        // card: overshoot-spring pop-in over the fading dim
        root.post {
            // Posted so that width and height are measured; the pivot at the centre makes the
            // scale-up grow from the middle.
            root.pivotX = root.width / 2f
            root.pivotY = root.height / 2f
            root.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                .setDuration(460).setInterpolator(OvershootInterpolator(0.85f)).start()
        }

        // children: cascade, 65ms apart, each flying from its own
        // gravitational zero (set in prepareEntrance) to neutral
        val content = root.findViewById<ViewGroup>(R.id.updateContent)
        // The start delays step by 65 ms: child 0 starts at 140 ms, child 1 at 205 ms and child 3
        // at 335 ms.
        for (i in 0 until content.childCount) {
            content.getChildAt(i).animate().alpha(1f).translationY(0f)
                .setStartDelay(140L + 65L * i)
                .setDuration(420).setInterpolator(DecelerateInterpolator(1.6f)).start()
        }

        // === attention loops ==============================================
        // avatar: soft looping bob + a barely-there breath
        val avatar = root.findViewById<View>(R.id.imgUpdateAvatar)
        // Bobs 7 dp up and scales to 104 %, taking 1500 ms each way and reversing forever after a
        // 600 ms delay.
        ObjectAnimator.ofPropertyValuesHolder(
            avatar,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -dp(7f)),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.04f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.04f)
        ).apply {
            duration = 1500; repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
            startDelay = 600
        }.also { it.start(); loops += it }

        // arrow between the version badges: gentle sideways nudge
        val arrow = root.findViewById<View>(R.id.tvUpdateArrow)
        // Nudges the arrow 5 dp to the side every 650 ms, starting at 700 ms, just after the
        // avatar loop.
        ObjectAnimator.ofFloat(arrow, View.TRANSLATION_X, 0f, dp(5f)).apply {
            duration = 650; repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
            startDelay = 700
        }.also { it.start(); loops += it }

        // update button: subtle attention pulse
        startPulse()
    }

    /** Start the call-to-action pulse on the button; calling it while a
     *  pulse is running is a no-op, so transitions can simply call this again. */
    private fun startPulse() {
        val b = btn ?: return
        // This no-op guard is why the pulse must go through stopPulse() or stopAnimations(), which
        // null the field, before it can restart.
        if (pulse != null) return
        pulse = ObjectAnimator.ofPropertyValuesHolder(
            b, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.025f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.025f)
        ).apply {
            duration = 900; repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
            // The 900 ms delay lets the entrance or state change settle before the pulse starts.
            startDelay = 900
        }
        pulse?.start()
    }

    private fun stopPulse() {
        pulse?.cancel()
        pulse = null
        // Cancelling leaves the button at whatever scale the pulse had reached, so it is eased
        // back to 1 over 160 ms.
        btn?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(160)?.start()
    }

    /** Press feedback: squash → overshoot back (button-pop idiom). */
    private fun bounceButton() {
        val b = btn ?: return
        stopPulse()
        b.animate().cancel()
        // Squashes to 94 % in 90 ms, then an overshoot springs it back over 260 ms; the earlier
        // cancel keeps an older bounce from fighting this one.
        b.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).withEndAction {
            b.animate().scaleX(1f).scaleY(1f).setDuration(260)
                .setInterpolator(OvershootInterpolator(2.2f)).start()
        }.start()
    }

    private fun stopAnimations() {
        // Cancelling leaves each looping view at its current transform; only references are
        // dropped.
        loops.forEach { it.cancel() }
        loops.clear()
        pulse?.cancel()
        pulse = null
    }

    /**
     * MIN_INTERVAL_MS is 15 × 60 × 1000 = 900,000 ms.
     */
    companion object {
        /** Minimum gap between re-checks after a successful check. */
        private const val MIN_INTERVAL_MS = 15 * 60 * 1000L
    }
}
