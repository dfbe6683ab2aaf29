/*
 * Checks how SafeUrl refuses URLs and addresses outside the public internet: validate throws
 * SourceException.Network, dnsLookup throws UnknownHostException and isAllowedAddress returns
 * false.
 */
package com.demo.animeplayer.data.net

import com.demo.animeplayer.data.source.SourceException
import java.net.InetAddress
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SafeUrlTest {
    /**
     * True when validate throws SourceException.Network; any other exception reaches the test.
     */
    private fun refused(url: String, resolve: Boolean = false) =
        try { SafeUrl.validate(url, resolve); false } catch (_: SourceException.Network) { true }

    @Test
    fun validateRefusesNonPublicAndNonHttpTargets() {
        // Covers a non-HTTP scheme, a relative URL, localhost and its subdomains, loopback, the
        // private 10/8, 172.16/12 and 192.168/16 blocks, link-local, the 100.64/10 shared block,
        // IPv6 loopback, unique-local and link-local, and an IPv4-mapped private address.
        listOf(
            "ftp://a.example/", "/relative", "http://localhost/", "http://x.localhost/", "http://127.0.0.1/",
            "http://10.1.2.3/", "http://172.20.0.1/", "http://192.168.1.1/", "http://169.254.1.1/",
            "http://100.64.0.1/", "http://[::1]/", "http://[fd00::1]/", "http://[fe80::1]/", "http://[::ffff:10.0.0.1]/",
        ).forEach { assertTrue(it, refused(it)) }
        assertFalse(refused("https://8.8.8.8/"))
        assertFalse(refused("https://a.example/"))   // names are only checked when resolved
        // resolved names: every address must be public (the hosts file maps these to loopback)
        assertTrue(refused("https://www.7sefun.top/", resolve = true))
        // A name that does not resolve is refused as well.
        assertTrue(refused("https://no-such-host.invalid/", resolve = true))
    }

    @Test
    fun dnsLookupRefusesNonPublicAddresses() {
        assertEquals(listOf(InetAddress.getByName("1.1.1.1")), SafeUrl.dnsLookup("1.1.1.1"))
        // A literal private address is refused just like a name that resolves to loopback.
        listOf("localhost", "192.168.0.9", "www.7sefun.top").forEach {
            try { SafeUrl.dnsLookup(it); fail(it) } catch (_: UnknownHostException) {}
        }
        // Multicast is refused; a public IPv6 address passes.
        assertFalse(SafeUrl.isAllowedAddress(InetAddress.getByName("224.0.0.1")))
        assertTrue(SafeUrl.isAllowedAddress(InetAddress.getByName("2001:4860::8888")))
    }
}
