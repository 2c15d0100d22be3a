/*
 * Shows a title-less dialog with the dialog_dev layout. Its two buttons, the back key or any other
 * dismissal close it, and each dismissal runs the caller's onDismiss through the dismiss listener.
 * Tapping outside does not close it. After showing, the window is resized to 90% of the screen
 * width, for example 972 px on a 1080 px wide display.
 */
package com.norronex.gaspass

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity

/** Shows the developer popup (the dialog_dev layout). [onDismiss] runs when the
 *  dialog is dismissed. */
object DevPopup {
    fun show(activity: AppCompatActivity, onDismiss: () -> Unit = {}) {
        val dialog = Dialog(activity)
        // The no-title feature must be requested before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_dev, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { onDismiss() }
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.72f)
        }
        val close = { dialog.dismiss() }
        view.findViewById<View>(R.id.btnCloseDialog).setOnClickListener { close() }
        view.findViewById<View>(R.id.btnWelcomeDone).setOnClickListener { close() }
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.9f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
