/*
 * Decodes every image in the loading asset folder once, sorted by file name, on a background
 * thread, and shares the result as one frame list. The first preload call starts that work. Calls
 * made while it runs only queue their callback. Queued callbacks all run on the main thread once
 * the list is set.
 */
package com.norronex.gaspass

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Frame maskot di assets/loading/, di-decode sekali ke daftar Bitmap.
 * Pemanggil yang menunggu dipanggil di main thread setelah pemuatan selesai.
 */
object MascotFrames {
    /**
     * Written by the worker thread and read on the main thread; volatile makes the finished list
     * visible there.
     */
    @Volatile var frames: List<Bitmap>? = null
    private val pending = ArrayList<(() -> Unit)>()
    private var loading = false
    private val main = Handler(Looper.getMainLooper())

    fun preload(context: Context, onReady: (() -> Unit)? = null) {
        if (frames != null) { onReady?.invoke(); return }
        synchronized(pending) {
            if (onReady != null) pending.add(onReady)
            if (loading) return
            loading = true
        }
        val app = context.applicationContext
        val worker = Executors.newSingleThreadExecutor()
        worker.execute {
            val list = ArrayList<Bitmap>()
            try {
                // Urutkan berdasarkan nama file.
                val names = app.assets.list("loading")?.sorted() ?: emptyList()
                for (name in names) {
                    app.assets.open("loading/$name").use { input ->
                        BitmapFactory.decodeStream(input)?.let { list.add(it) }
                    }
                }
            } catch (_: Exception) { /* assets kosong/gagal: pakai frame yang sudah termuat */ }
            // Set even after a failure, so the list may hold fewer frames than there are files, or
            // none.
            frames = list
            main.post {
                val waiting = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
                waiting.forEach { it.invoke() }
            }
        }
        // The one job runs to its end; shutting down then lets the worker thread go.
        worker.shutdown()
    }
}
