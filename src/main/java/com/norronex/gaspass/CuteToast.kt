/*
 * Builds a transient message card in code and overlays it at the bottom centre of the activity's
 * content frame, replacing any card already there. All work runs on the UI thread. One main-thread
 * handler, shared by every call, holds the pending fade-out, so a new call cancels the old timer
 * and removes the old card before adding its own. The card fades and slides up over 220 ms and
 * stays 2.4 s or 4 s from when it was added. It then animates out and removes itself.
 */
package com.norronex.gaspass

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** "Cute toast": a small card with an avatar and the message, added as an overlay
 *  anchored bottom-center of the activity's content view. It fades and slides in,
 *  then fades out and removes itself. The card is not clickable, and only one is
 *  shown at a time. */
object CuteToast {

    private const val TAG = "cute_toast"
    private val handler = Handler(Looper.getMainLooper())

    fun show(activity: Activity, message: CharSequence, long: Boolean = false) {
        activity.runOnUiThread {
            // A finishing activity is skipped, so no card or timer is attached to a window that is
            // going away.
            if (activity.isFinishing) return@runOnUiThread
            val root = activity.findViewById<ViewGroup>(android.R.id.content)

            // Dismiss any previous toast immediately (single slot).
            root.findViewWithTag<View>(TAG)?.let { root.removeView(it) }
            // This clears the previous card's pending fade-out. Without it, that callback would
            // still fire later on a card that has already been removed.
            handler.removeCallbacksAndMessages(null)

            val pad = dp(activity, 8)
            val pillPad = dp(activity, 18)
            val avatarSize = dp(activity, 42)
            val textSideGap = dp(activity, 10)

            val card = LinearLayout(activity).apply {
                tag = TAG
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_toast)
                setPadding(pad, pad, pillPad, pad)
                elevation = dp(activity, 8).toFloat()
                isClickable = false
            }

            card.addView(ImageView(activity).apply {
                setImageResource(R.drawable.toast_avatar)
                layoutParams = LinearLayout.LayoutParams(avatarSize, avatarSize)
            })

            card.addView(TextView(activity).apply {
                text = message
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
                maxLines = 3
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = textSideGap }
            })

            card.alpha = 0f
            // Starting 24 dp low and fully transparent gives the slide-up and fade-in their
            // starting point.
            card.translationY = dp(activity, 24).toFloat()

            root.addView(card, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply {
                bottomMargin = dp(activity, 56)
                marginStart = dp(activity, 24)
                marginEnd = dp(activity, 24)
            })

            card.animate().alpha(1f).translationY(0f).setDuration(220).start()
            // With long false, the fade-out starts 2400 ms after the card is added, so the card is
            // removed about 2620 ms in.
            handler.postDelayed({
                card.animate().alpha(0f).translationY(dp(activity, 24).toFloat())
                    .setDuration(220).withEndAction { root.removeView(card) }.start()
            }, if (long) 4000L else 2400L)
        }
    }

    /**
     * Converts dp to pixels and truncates the fraction: at density 2.75, 42 dp is 115.5 px and
     * becomes 115.
     */
    private fun dp(activity: Activity, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()
}
