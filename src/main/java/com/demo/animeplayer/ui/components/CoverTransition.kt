package com.demo.animeplayer.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared-element cover handoff between a list card and its detail page.
 *
 * Forward: the card press records the source cover's bounds keyed by the detail URL; the
 * detail page reads it once and consumes it.
 *
 * Back: the detail's current cover bounds are recorded keyed by the same URL and consumed
 * once by the matching URL.
 */
object CoverTransition {
    data class Pending(val detailUrl: String, val origin: CoverOrigin)

    /**
     * Forward and return use separate single slots, so each side keeps its own handoff, and a
     * newer begin call replaces an unconsumed older one.
     */
    private val _pending = MutableStateFlow<Pending?>(null)
    private val _returnTarget = MutableStateFlow<Pending?>(null)

    /** Record where the tapped card's cover was, for this destination's detail. */
    fun begin(detailUrl: String, origin: CoverOrigin) {
        _pending.value = Pending(detailUrl, origin)
    }

    /** Returns the origin for this URL once, then clears it (null if none). */
    fun consume(detailUrl: String): CoverOrigin? {
        val current = _pending.value ?: return null
        // A non-matching URL leaves the entry in place. It stays until it is overwritten or
        // consumed by its own URL.
        if (current.detailUrl != detailUrl) return null
        _pending.value = null
        return current.origin
    }

    /** Record the detail cover's current bounds for the return trip. */
    fun beginReturn(detailUrl: String, origin: CoverOrigin) {
        _returnTarget.value = Pending(detailUrl, origin)
    }

    /** Source for a back trip, consumed exactly once by the same detail URL. */
    fun consumeReturn(detailUrl: String): CoverOrigin? {
        // The return slot follows the same rules: one pending entry, and a mismatched URL does not
        // clear it.
        val current = _returnTarget.value ?: return null
        if (current.detailUrl != detailUrl) return null
        _returnTarget.value = null
        return current.origin
    }
}
