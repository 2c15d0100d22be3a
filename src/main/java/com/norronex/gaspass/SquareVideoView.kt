package com.norronex.gaspass

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.VideoView

/** VideoView yang menggambar selalu KOTAK (1:1). */
class SquareVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : VideoView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, w)
    }
}
