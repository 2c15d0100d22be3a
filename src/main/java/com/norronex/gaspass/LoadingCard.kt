/*
 * Builds a vertical card in code that holds a mascot, a title, a subtitle and two progress bars,
 * only one of which shows at a time. Callers set text through setMessage and setSub and switch
 * bars with showIndeterminate and setProgress. A main-thread runnable rewrites the title every 420
 * ms as the stored base text plus zero to three dots. begin and end start and stop this runnable
 * together with the mascot, driven by the visibility and attach callbacks.
 */
package com.norronex.gaspass

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.LinearProgressIndicator

/** Loading card: the animated [MascotView], a bold status title with animated
 *  trailing dots, a dim supporting line, and either an indeterminate or a
 *  determinate (0–100) progress bar. The animations run only while the card is
 *  visible and attached to a window. */
class LoadingCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val mascot = MascotView(context)
    private val title = TextView(context)
    private val sub = TextView(context)
    private val barIndeterminate = LinearProgressIndicator(context)
    private val barDeterminate = LinearProgressIndicator(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Dot count, cycling 1, 2, 3, 0. It is kept across stop and restart, so the cycle resumes
     * where it left off.
     */
    private var dots = 0
    // The message text WITHOUT any trailing dots — the animation re-appends 0–3
    // dots to this base each tick, so it never accumulates ("...." forever).
    private var baseTitle = ""
    /**
     * Reschedules itself every 420 ms until removed. Only one copy may be queued, or the dots
     * would advance at double speed.
     */
    private val dotTick = object : Runnable {
        override fun run() {
            dots = (dots + 1) % 4
            title.text = baseTitle + ".".repeat(dots)
            handler.postDelayed(this, 420)
        }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundResource(R.drawable.bg_card)
        setPadding(dp(16), dp(14), dp(16), dp(18))

        // Children are added in display order: the 150 dp square mascot, the title, the subtitle,
        // then both bars.
        addView(mascot, LayoutParams(dp(150), dp(150)))

        title.setTextColor(ContextCompat.getColor(context, R.color.accent))
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        title.setTypeface(title.typeface, android.graphics.Typeface.BOLD)
        title.gravity = Gravity.CENTER
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

        sub.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        sub.gravity = Gravity.CENTER
        addView(sub, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })

        styleBar(barIndeterminate)
        barIndeterminate.isIndeterminate = true
        addView(barIndeterminate)

        styleBar(barDeterminate)
        barDeterminate.isIndeterminate = false
        barDeterminate.max = 100
        // Starts hidden, so a new card shows only the indeterminate bar.
        barDeterminate.visibility = GONE
        addView(barDeterminate)
    }

    /**
     * Converts dp to whole pixels, truncating the fraction.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun styleBar(b: LinearProgressIndicator) {
        b.setIndicatorColor(ContextCompat.getColor(context, R.color.accent))
        b.setTrackColor(ContextCompat.getColor(context, R.color.stroke))
        b.trackCornerRadius = dp(6)
        b.trackThickness = dp(6)
        b.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) }
    }

    /** Set the status headline and supporting line; switches to the indeterminate
     *  bar. Trailing dots, ellipses and spaces are stripped from the headline so
     *  they never double up with the dot animation, which appends its own. */
    fun setMessage(titleText: String, subText: String) {
        // For example, "Loading… " becomes "Loading", and the ticker then shows "Loading.",
        // "Loading.." and so on.
        baseTitle = titleText.trimEnd('.', '…', ' ')
        // Shown without dots until the next tick redraws it.
        title.text = baseTitle
        sub.text = subText
        showIndeterminate()
    }

    /** Update only the supporting line. */
    fun setSub(text: String) { sub.text = text }

    fun showIndeterminate() {
        barDeterminate.visibility = GONE
        barIndeterminate.visibility = VISIBLE
    }

    /** Show a determinate bar filled to [percent] (clamped to 0–100). */
    fun setProgress(percent: Int) {
        barIndeterminate.visibility = GONE
        barDeterminate.visibility = VISIBLE
        // Out-of-range input is clamped, so 130 shows 100 and -5 shows 0. The true flag animates
        // the change.
        barDeterminate.setProgressCompat(percent.coerceIn(0, 100), true)
    }

    /**
     * Removing before posting keeps a single ticker when begin runs twice, such as on attach and
     * again on a visibility change.
     */
    private fun begin() { mascot.start(); handler.removeCallbacks(dotTick); handler.post(dotTick) }
    private fun end() { mascot.stop(); handler.removeCallbacks(dotTick) }

    // Start/stop the animations as the card appears or leaves — but only while
    // it's attached to the window.
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Any change to a non-visible state, or any change while detached, stops the animations.
        if (visibility == VISIBLE && isAttachedToWindow) begin() else end()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The window's visibility is checked too, so attaching to a window that is not visible
        // does not start the animations.
        if (visibility == VISIBLE && windowVisibility == VISIBLE) begin()
    }

    /**
     * Stopping here leaves no tick posted on the shared main looper after the card leaves its
     * window.
     */
    override fun onDetachedFromWindow() { end(); super.onDetachedFromWindow() }
}
