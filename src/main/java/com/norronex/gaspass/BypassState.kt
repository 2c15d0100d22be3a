/*
 * Holds the outcome of the latest job in memory. The service moves it through begin and then
 * succeed or fail, each of which calls the listener, and the UI clears unseen after showing a
 * result.
 */
package com.norronex.gaspass

/** Process-wide bypass state shared between the Activity and the Service. */
object BypassState {

    enum class Phase { IDLE, RUNNING, DONE, ERROR }

    /**
     * The setters are private, so the three transition methods are the only way in, and they keep
     * result and error from both being set.
     */
    var phase: Phase = Phase.IDLE
        private set
    var result: BypassResult? = null
        private set
    var error: String? = null
        private set
    /** True once a finished result/error hasn't been rendered by the UI yet. */
    var unseen: Boolean = false
        private set

    /** Set by the Activity while visible so the service can push updates live. */
    var listener: (() -> Unit)? = null

    fun begin() {
        phase = Phase.RUNNING
        result = null
        error = null
        unseen = false
        listener?.invoke()
    }

    fun succeed(r: BypassResult) {
        phase = Phase.DONE
        result = r
        error = null
        unseen = true
        listener?.invoke()
    }

    fun fail(message: String) {
        phase = Phase.ERROR
        result = null
        error = message
        unseen = true
        listener?.invoke()
    }

    fun markSeen() {
        unseen = false
    }
}
