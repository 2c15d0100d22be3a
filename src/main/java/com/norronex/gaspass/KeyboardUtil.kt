/*
 * Extension that hides the soft keyboard for the activity's window, then clears focus from the
 * given views and from any view that still holds it.
 */
package com.norronex.gaspass

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Tiny one-call keyboard dismiss. Hides the soft keyboard and clears focus from the
 *  given views and from the currently focused view. */
fun Activity.hideKeyboard(vararg inputs: View?) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Any token of the window works here. The decor view is the last fallback when nothing is
    // focused and no non-null view was passed.
    val token = (currentFocus ?: inputs.firstOrNull { it != null } ?: window.decorView).windowToken
    imm.hideSoftInputFromWindow(token, 0)
    inputs.forEach { it?.clearFocus() }
    currentFocus?.clearFocus()
}
