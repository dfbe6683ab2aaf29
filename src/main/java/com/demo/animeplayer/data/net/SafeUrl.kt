/*
 * Checks outbound URLs and host names so that only public addresses are reached. validate parses
 * the URL, enforces an http/https scheme and a host, then hands off to checkHost. checkHost and
 * dnsLookup share the same path: a blocked-name test, a literal-IP test, and otherwise a DNS
 * resolution in which every address must pass isAllowedAddress. Both resolve through
 * resolveChecked, which shares one synchronized cache across all callers.
 */
package com.demo.animeplayer.data.net

import com.demo.animeplayer.data.source.SourceException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException

/**
 * URL 安全校验（SSRF 防护）。
 *
 * 规则：
 *  - 仅允许 http/https，且必须是绝对 URL；
 *  - 主机名若为禁止的域名/字面量 IP → 拒绝；其余域名做一次 DNS 解析，**所有**
 *    解析出的地址都必须是公网地址，否则拒绝；
 *  - [dnsLookup] 在返回解析结果前逐地址拒绝非公网地址。
 */
object SafeUrl {

    /** 本地拦截：禁止访问环回/私有/链路本地/CGNAT/ULA/多播/保留等内网地址。 */
    fun isAllowedAddress(addr: InetAddress): Boolean {
        val b = addr.address
        if (b.size == 16 && isIpv4Mapped(b)) {
            val v4 = b.drop(12).map { it.toInt() and 0xFF }
            return isAllowedIpv4(v4[0], v4[1], v4[2], v4[3])
        }
        // A 4-byte array is treated as IPv4 even if the object is not an Inet4Address.
        val isV4 = addr is Inet4Address || b.size == 4
        if (isV4) {
            val octets = b.map { it.toInt() and 0xFF }
            return isAllowedIpv4(octets[0], octets[1], octets[2], octets[3])
        }

        if (addr.isLoopbackAddress || addr.isAnyLocalAddress) return false
        if (addr.isMulticastAddress) return false

        // Only the first two bytes are inspected. Masking with 0xFE matches both fc and fd, and
        // masking b1 with 0xC0 matches fe80 through febf.
        val b0 = b[0].toInt() and 0xFF
        val b1 = b[1].toInt() and 0xFF
        when {
            b0 == 0 -> return false
            (b0 and 0xFE) == 0xFC -> return false
            b0 == 0xFE && (b1 and 0xC0) == 0x80 -> return false
        }
        if (addr.isLinkLocalAddress) return false
        if (addr.isSiteLocalAddress) return false
        return true
    }

    /** 自实现的 IPv4 段判定。 */
    private fun isAllowedIpv4(a: Int, b: Int, c: Int, d: Int): Boolean {
        return when {
            a == 0 -> false
            a == 10 -> false
            a == 100 && b in 64..127 -> false
            a == 127 -> false
            a == 169 && b == 254 -> false
            a == 172 && b in 16..31 -> false
            a == 192 && b == 168 -> false
            a == 192 && b == 0 && c == 0 -> false
            a == 192 && b == 0 && c == 2 -> false
            a == 198 && b in 18..19 -> false
            a == 198 && b == 51 && c == 100 -> false
            a == 203 && b == 0 && c == 113 -> false
            a >= 224 -> false
            else -> true
        }
    }

    private fun isIpv4Mapped(b: ByteArray): Boolean {
        // A byte of 0xFF reads as -1 when signed, which is why bytes 10 and 11 are compared with
        // -1.
        for (i in 0..9) if (b[i].toInt() != 0) return false
        return b[10].toInt() == -1 && b[11].toInt() == -1
    }

    private fun isBlockedName(host: String): Boolean {
        // Strips trailing dots and lowercases the host, so "LOCALHOST." matches as "localhost".
        val h = host.trimEnd('.').lowercase()
        return h == "localhost" || h.endsWith(".localhost") || h == "localhost.localdomain"
    }

    /** 判定是否为字面量 IP：含 ':'（IPv6）直接视为字面量；全数字点串按 IPv4 字面量。 */
    private fun literalAddress(host: String): InetAddress? {
        val h = host.removePrefix("[").removeSuffix("]")
        // Only a host containing ':' or a dotted quad counts as a literal. "1.2.3" returns null
        // and is then resolved as a name, and a literal that fails to parse also yields null.
        if (h.contains(':').not() && !h.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) return null
        return runCatching { InetAddress.getByName(h) }.getOrNull()
    }

    /**
     * [resolve]=true 时对域名做一次 DNS 解析，所有结果都必须是公网地址才放行。
     */
    @Throws(SourceException.Network::class)
    fun validate(url: String, resolve: Boolean = true) {
        val u = runCatching { URI(url) }.getOrNull()
            ?: throw SourceException.Network("非法地址(解析失败): $url")
        if (!u.isAbsolute) throw SourceException.Network("非法地址(无 scheme): $url")
        val scheme = u.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") throw SourceException.Network("仅允许 http/https: $url")
        // host is null when the URI has no parsable server authority, and that case is rejected.
        val host = u.host ?: throw SourceException.Network("非法地址(无 host): $url")
        checkHost(host, resolve, url)
    }

    @Throws(SourceException.Network::class)
    private fun checkHost(host: String, resolve: Boolean, url: String) {
        if (isBlockedName(host)) throw SourceException.Network("拒绝访问 localhost: $url")
        // A literal address is judged directly and returns early, so the resolve flag and DNS are
        // skipped for it.
        literalAddress(host)?.let { addr ->
            if (!isAllowedAddress(addr)) throw SourceException.Network("拒绝访问私有/保留地址: $host ($url)")
            return
        }
        // With resolve set to false, a plain domain passes after only the name check.
        if (!resolve) return
        val resolved = resolveChecked(host)
        if (resolved.isEmpty()) throw SourceException.Network("域名解析失败: $host ($url)")
        // A single disallowed address among the results rejects the whole host.
        if (resolved.any { !isAllowedAddress(it) }) {
            throw SourceException.Network("拒绝访问私有/保留地址: $host ($url)")
        }
    }

    /**
     * 同步 DNS 解析带 TTL 短缓存（5 分钟，最多 64 条，LRU 淘汰）。解析失败的结果不缓存。
     */
    private val cache = object : LinkedHashMap<String, Pair<Long, List<InetAddress>>>(16, 0.75f, true) {
        // The access-order map means reads refresh an entry's position, so exceeding 64 entries
        // evicts the least recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, List<InetAddress>>>): Boolean =
            size > 64
    }
    private const val CACHE_TTL_MS = 5 * 60 * 1000L

    private fun resolveChecked(host: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        // The lock covers only the map reads and writes; the DNS lookup itself runs outside it.
        synchronized(cache) {
            cache[host]?.let { (ts, addrs) ->
                if (now - ts < CACHE_TTL_MS) return addrs
            }
        }
        val addrs = try {
            InetAddress.getAllByName(host).toList()
        } catch (e: Exception) {
            // A failed lookup returns an empty list without caching it, and callers treat an empty
            // list as a resolution failure.
            return emptyList()
        }
        // The entry is stamped with the time taken before the lookup started.
        synchronized(cache) { cache[host] = now to addrs }
        return addrs
    }

    /**
     * DNS 查询：返回地址前先拒绝 localhost 与任何非公网地址。
     */
    @Throws(UnknownHostException::class)
    fun dnsLookup(hostname: String): List<InetAddress> {
        if (isBlockedName(hostname)) throw UnknownHostException("拒绝访问 localhost: $hostname")
        // A literal address is returned as a one-element list without going through resolution.
        literalAddress(hostname)?.let { addr ->
            if (!isAllowedAddress(addr)) throw UnknownHostException("拒绝访问私有/保留地址: $hostname")
            return listOf(addr)
        }
        val resolved = resolveChecked(hostname)
        if (resolved.isEmpty()) throw UnknownHostException("解析失败: $hostname")
        // Every resolved address is checked, and the error names the first one that fails.
        for (addr in resolved) {
            if (!isAllowedAddress(addr)) throw UnknownHostException("拒绝访问私有/保留地址: $hostname -> ${addr.hostAddress}")
        }
        return resolved
    }
}
