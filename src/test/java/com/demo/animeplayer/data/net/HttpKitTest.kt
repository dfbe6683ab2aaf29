/*
 * Runs HttpKit against the stub sites: failed requests must surface as SourceException.Network
 * with the status or host in the message, and probeMedia must report whether a media URL answers,
 * using the headers passed.
 */
package com.demo.animeplayer.data.net

import com.demo.animeplayer.data.source.SourceException
import com.demo.animeplayer.startStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class HttpKitTest {
    /**
     * fail throws an AssertionError, which this catch lets through; the empty string only gives
     * the try branch a String type.
     */
    private fun networkError(block: suspend () -> Unit): String = runBlocking {
        try {
            block(); fail("expected SourceException.Network"); ""
        } catch (e: SourceException.Network) {
            e.message!!
        }
    }

    @Test
    fun errorsBecomeNetworkExceptionsAndTheProbeFollowsTheMedia() = runBlocking {
        startStub()
        assertTrue(HttpKit.getBody("https://www.7sefun.top/", null).contains("vod-item"))
        // A missing page gives a 404, reported in the message.
        assertTrue(networkError { HttpKit.getBody("https://www.7sefun.top/voddetail/999.html", null) }.contains("404"))
        assertTrue(networkError { HttpKit.getFastBody("https://dead.invalid/", null) }.contains("dead.invalid"))

        assertTrue(HttpKit.probeMedia("https://www.7sefun.top/media/101-1-1.mp4", null, emptyMap()))
        // Episode 104's media on this site does not answer, so the probe returns false.
        assertFalse(HttpKit.probeMedia("https://www.7sefun.top/media/104-1-1.mp4", null, emptyMap()))
        // a guarded site answers only with the referer its subscription names
        val guarded = "https://www.hc34567.com/media/102-1-1.mp4"
        assertFalse(HttpKit.probeMedia(guarded, null, emptyMap()))
        assertTrue(HttpKit.probeMedia(guarded, null, mapOf("Referer" to "https://www.hc34567.com/")))
    }
}
