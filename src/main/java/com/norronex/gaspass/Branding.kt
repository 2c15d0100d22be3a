/*
 * Builds the app title as two-colour styled text for any view that accepts a CharSequence.
 */
package com.norronex.gaspass

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat

/** Shared two-tone "MuuiShortlinks" wordmark (pink "Muui" + accent "Shortlinks"). */
object Branding {
    fun title(context: Context): CharSequence {
        val text = "MuuiShortlinks"
        val sp = SpannableString(text)
        // Offsets 0 to 4 cover exactly the four letters "Muui". The second span starts at 4 and
        // runs to the end, so the two spans meet without overlapping.
        sp.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.muui_baby_pink)),
            0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sp.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.accent)),
            4, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return sp
    }
}
