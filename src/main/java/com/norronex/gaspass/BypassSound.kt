/*
 * Keeps at most one MediaPlayer playing the success sound. It calls onDone once when playback
 * ends, fails or cannot start, and BypassService relies on that call to finish its job.
 */
package com.norronex.gaspass

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

/** Plays the shared success sound as raw media. */
object BypassSound {

    private var player: MediaPlayer? = null
    private var done: (() -> Unit)? = null

    fun play(context: Context, onDone: () -> Unit) {
        // Stopping first releases any earlier player, so overlapping calls never leave one behind;
        // its onDone still runs, so the job waiting on it finishes.
        val earlier = done
        stop()
        earlier?.invoke()
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val mp = MediaPlayer.create(
                context.applicationContext, R.raw.bypass_success, attrs, 0
            )
            // create returns null when the resource cannot be prepared. The callback still runs,
            // so the caller is never left waiting.
            if (mp == null) {
                onDone()
                return
            }
            player = mp
            done = onDone
            mp.setOnCompletionListener {
                stop()
                onDone()
            }
            // Returning true marks the error as handled, so the completion listener does not also
            // fire and call onDone a second time.
            mp.setOnErrorListener { _, _, _ ->
                stop()
                onDone()
                true
            }
            mp.start()
        } catch (_: Exception) {
            stop()
            onDone()
        }
    }

    fun stop() {
        val mp = player ?: return
        // Clearing player before stop and release makes a repeated call a no-op.
        player = null
        done = null
        try {
            mp.stop()
        } catch (_: Exception) {
        }
        try {
            mp.release()
        } catch (_: Exception) {
        }
    }
}
