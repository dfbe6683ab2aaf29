package com.demo.animeplayer.ui.components

/**
 * Process-lifetime record of which keys have already played their entrance animation.
 *
 * Evicts oldest-first past [LIMIT] so a long browsing session cannot grow it without bound.
 */
internal object EntranceRegistry {
    private const val LIMIT = 512
    private val entered = LinkedHashSet<String>()

    @Synchronized
    fun contains(key: String): Boolean = key in entered

    @Synchronized
    fun mark(key: String) {
        // Marking a key again returns early and keeps its first insertion position. Re-use does
        // not refresh its age.
        if (!entered.add(key)) return
        // A LinkedHashSet iterates in insertion order, so this drops the oldest key. The size
        // never exceeds 512.
        if (entered.size > LIMIT) entered.iterator().run { next(); remove() }
    }
}
