/*
 * Checks SourceConfig's JSON list format: a round trip keeps every field, entries without required
 * fields are dropped, and a base URL gains a trailing slash.
 */
package com.demo.animeplayer.data.source

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SourceConfigTest {
    @Test
    fun jsonRoundTripKeepsEveryFieldAndBlankBecomesNull() {
        // Sets fields away from their defaults, so any field the round trip loses would break the
        // equality below.
        val custom = SourceConfig(
            id = "x", displayName = "X", baseUrl = "https://x.example/", searchTemplate = "https://x.example/s?q={keyword}",
            tier = 3, enabled = false, verified = true, categoryLanguages = listOf("国语" to "gy"),
            listSelector = "ul a", matchNestedUrlRegex = "/jx/", videoHeaders = mapOf("Referer" to "https://x.example/"),
        )
        val list = listOf(SourceConfig.BUILTIN_7SEFUN, custom)
        assertEquals(list, SourceConfig.listFromJson(SourceConfig.listToJson(list)))
        assertNull(SourceConfig.listFromJson(SourceConfig.listToJson(list))[1].channelSelector)
    }

    @Test
    fun entriesMissingRequiredFieldsAreDroppedAndBaseGetsASlash() {
        // The search template is read from a search key; b lacks baseUrl and the bare string is
        // not an object, so only a survives.
        val raw = """[{"id":"a","search":"s","baseUrl":"https://a.example"},{"id":"b","search":"s"},"junk"]"""
        val list = SourceConfig.listFromJson(raw)
        assertEquals(listOf("a"), list.map { it.id })
        assertEquals("https://a.example/", list[0].baseUrl)
        // Malformed JSON gives an empty list rather than an exception.
        assertTrue(SourceConfig.listFromJson("[oops").isEmpty())
    }
}
