/*
 * Animates the shared mascot frames forward and then backward on the main thread, swapping the
 * image every 83 ms. start triggers preloading and begins ticking once frames exist; stop ends the
 * loop.
 */
package com.norronex.gaspass

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

/**
 * ImageView yang memainkan frame maskot dengan pola ping-pong (naik-turun) lewat Handler.
 */
class MascotView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ImageView(context, attrs) {

    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private var index = 0

    init { scaleType = ScaleType.FIT_CENTER }

    private val tick = object : Runnable {
        override fun run() {
            val list = MascotFrames.frames
            if (!running) return
            // Until preloading finishes, it keeps polling at the same interval instead of
            // stopping.
            if (list.isNullOrEmpty()) {
                handler.postDelayed(this, 83)
                return
            }
            val n = list.size
            // With 4 frames the period is 6, so t from 0 to 5 maps to frames 0,1,2,3,2,1 and
            // neither end repeats; a single frame uses period 1.
            val period = if (n > 1) 2 * (n - 1) else 1
            val t = index % period
            val frame = if (t < n) t else period - t
            setImageBitmap(list[frame])
            index++
            handler.postDelayed(this, 83) // ~12 fps animasi ping-pong
        }
    }

    fun start() {
        if (running) return
        running = true
        // Preload dulu, baru jalankan ping-pong. preload() langsung onReady() kalau sudah siap.
        MascotFrames.preload(context) {
            // Clearing pending ticks first keeps only one tick loop running.
            if (running) { handler.removeCallbacks(tick); handler.post(tick) }
        }
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }
}
