/*
 * Sorts a given moment into one of three states against a fixed open time and close time.
 * BypassService starts work only when the state is ACTIVE.
 */
package com.norronex.gaspass

import java.time.LocalDateTime

/**
 * Time-boxed access window. Use is only allowed between [startsAt] and
 * [expiresAt].
 *
 * The clock used for the check is the device's own system clock (and
 * time zone).
 */
object AccessWindow {

    enum class State { NOT_STARTED, ACTIVE, EXPIRED }

    /** Window open (device local time). */
    private val startsAt: LocalDateTime = LocalDateTime.of(2026, 12, 11, 0, 0)

    /** Window close (device local time). */
    private val expiresAt: LocalDateTime = LocalDateTime.of(2026, 12, 25, 0, 0)

    /** Channel where new update releases are announced. */
    const val UPDATE_CHANNEL = "https://updates.example/channel"

    /**
     * Start is inclusive and end exclusive: a time equal to startsAt is ACTIVE, and one equal to
     * expiresAt is EXPIRED.
     */
    fun currentState(now: LocalDateTime = LocalDateTime.now()): State = when {
        now.isBefore(startsAt) -> State.NOT_STARTED
        now.isBefore(expiresAt) -> State.ACTIVE
        else -> State.EXPIRED
    }
}
