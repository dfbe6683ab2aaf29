package com.demo.animeplayer.data.source

import java.io.ByteArrayOutputStream

/**
 * Pure MacCMS player-string logic.
 */
internal object MacCmsCodec {

    /**
     * Decode the `url_encrypt` mode of the inline player variable.
     * 0 = raw, 1 = escaped (un-escape), 2 = base64 (decode via [base64Decode]
     * then un-escape); the decoder is injected rather than coded here. Any
     * unknown mode, or a base64 failure, returns the raw string unchanged.
     */
    fun decodePlayerUrl(raw: String, encrypt: Int, base64Decode: (String) -> ByteArray? = { null }): String =
        when (encrypt) {
            1 -> jsUnescape(raw)
            // A null from the decoder, which the default always returns, leaves mode 2 returning
            // the raw string.
            2 -> base64Decode(raw)?.let { jsUnescape(String(it, Charsets.UTF_8)) } ?: raw
            else -> raw
        }

    /**
     * JavaScript `unescape`: expand `%XX` (one byte) and `%uXXXX` (one UTF-16
     * unit). Multi-byte `%XX` runs are accumulated as UTF-8 so a Chinese
     * URL comes out intact. A misplaced/invalid escape — a stray `%`, or a
     * `%XX` whose hex is not valid — does not abort the pass; such a `%` is
     * kept as a literal char so the following escapes still decode.
     */
    fun jsUnescape(input: String): String {
        if ('%' !in input) return input
        val out = StringBuilder(input.length)
        // Consecutive %XX bytes collect here and are decoded together, so %E4%B8%AD becomes one
        // three-byte UTF-8 character instead of three separate chars.
        val bytes = ByteArrayOutputStream()

        fun flushBytes() {
            if (bytes.size() > 0) {
                out.append(String(bytes.toByteArray(), Charsets.UTF_8))
                bytes.reset()
            }
        }

        var i = 0
        while (i < input.length) {
            val c = input[i]
            // %uXXXX (16-bit). Both substring bounds are checked, so the
            // substring calls can't throw — but the hex necessarily can, so
            // toIntOrNull(16) keeps the no-throw promise.
            if (c == '%' && i + 1 < input.length && input[i + 1] == 'u' && i + 5 < input.length) {
                // If the hex is bad, control falls to the %XX check. There 'u' is not a hex digit,
                // so the % is kept literally.
                val code = input.substring(i + 2, i + 6).toIntOrNull(16)
                if (code != null) {
                    // Pending bytes are flushed first so the output keeps the input order.
                    flushBytes()
                    out.append(code.toChar())
                    i += 6
                    continue
                }
            }
            // %XX (one byte) — only when BOTH hex digits are present (i + 2 < len)
            // AND valid. On a bad/truncated escape we fall through to emit the
            // `%` literally rather than throwing / aborting.
            if (c == '%' && i + 2 < input.length) {
                val code = input.substring(i + 1, i + 3).toIntOrNull(16)
                if (code != null) {
                    bytes.write(code)
                    i += 3
                    continue
                }
            }
            // Any plain char ends a byte run, so pending UTF-8 must be written before it.
            flushBytes()
            out.append(c)
            i++
        }
        // This writes out a byte run that reaches the end of the input.
        flushBytes()
        return out.toString()
    }

    /**
     * The balanced `{...}` object that starts at the first `{` at/after [marker].
     * String-aware (skips braces inside quotes). Returns null if no balanced
     * object is found.
     */
    fun extractJsonObject(text: String, marker: Int): String? {
        val start = text.indexOf('{', startIndex = marker)
        if (start < 0) return null
        var depth = 0
        var inStr = false
        var escaped = false
        var i = start
        while (i < text.length) {
            val c = text[i]
            // JS comments can contain any braces, so skip them before they
            // throw off the brace counter.
            // Only outside strings: `http://` in a url value is not a comment.
            if (!inStr && c == '/' && i + 1 < text.length) {
                // An unterminated comment gives up with null.
                if (text[i + 1] == '/') { i = text.indexOf('\n', i).let { if (it < 0) return null else it + 1 }; continue }
                if (text[i + 1] == '*') { i = text.indexOf("*/", i + 2).let { if (it < 0) return null else it + 2 }; continue }
            }
            // The char after a backslash inside a string is skipped, so an escaped quote does not
            // end the string.
            if (escaped) { escaped = false; i++; continue }
            if (inStr && c == '\\') { escaped = true }
            else if (c == '"') { inStr = !inStr }
            else if (!inStr) {
                // For {"a":{"b":1}}, depth reaches zero only at the last brace.
                if (c == '{') depth++ else if (c == '}') { depth--; if (depth == 0) return text.substring(start, i + 1) }
            }
            i++
        }
        // Reaching the end with depth above zero means the object is unbalanced.
        return null
    }

    /**
     * Extract + expand the player-page JS template. Returns the expanded
     * absolute `http` URL, or null when no usable template is found or the
     * result still contains `MacPlayer`.
     */
    fun expandPlayerTemplate(
        js: String,
        playUrl: String,
        playFrom: String,
        vodId: String,
        origin: String,
    ): String? {
        // Prefer the first template of any form (`src=` attribute or the
        // inline-assignment form `var url='/x.php?url='+MacPlayer.PlayUrl`) that
        // references MacPlayer; otherwise fall back to the first inline-assignment
        // value that looks like a URL prefix.
        val patterns = listOf(
            Regex("""src\s*=\s*"([^"]*)""""),
            Regex("""src\s*=\s*'([^']*)'"""),
            Regex("""=\s*'([^']*)'\s*\+\s*MacPlayer\."""),
            Regex("""=\s*"([^"]*)"\s*\+\s*MacPlayer\."""),
        )
        // Captures are gathered in pattern order, not by position in js. A src template therefore
        // wins over an inline one that appears earlier in the text.
        val candidate = patterns.flatMap { p -> p.findAll(js).map { it.groupValues[1] }.toList() }
            .firstOrNull { it.contains("MacPlayer") }
            ?: patterns.drop(2).asSequence()   // inline-assignment only (no src attr)
                .flatMap { p -> p.findAll(js).map { it.groupValues[1] } }
                .firstOrNull { it.startsWith("http") || it.startsWith("/") }
            ?: return null
        // A fallback prefix has no placeholders. For example, '/x.php?url=' with play URL 'a.m3u8'
        // gives '/x.php?url=a.m3u8', which is made absolute below.
        val expanded = if (!candidate.contains("MacPlayer")) {
            candidate + playUrl   // a plain url prefix + url concatenation
        } else {
            var t = candidate
            // This must run before the plain PlayUrl rule, which would otherwise match only the
            // trailing part of this combined form.
            t = t.replace(Regex("""['"]?\s*\+\s*MacPlayer\.Parse\s*\+\s*(?:MacPlayer\.)?PlayUrl\s*\+\s*['"]?"""), Regex.escapeReplacement(playUrl))
            t = t.replace(Regex("""['"]?\s*\+\s*MacPlayer\.PlayUrl\s*\+\s*['"]?"""), Regex.escapeReplacement(playUrl))
            t = t.replace(Regex("""['"]?\s*\+\s*MacPlayer\.PlayFrom\s*\+\s*['"]?"""), Regex.escapeReplacement(playFrom))
            t = t.replace(Regex("""['"]?\s*\+\s*MacPlayer\.Id\s*\+\s*['"]?"""), Regex.escapeReplacement(vodId))
            t = t.replace(Regex("""['"]?\s*\+\s*MacPlayer\.Parse\s*\+\s*['"]?"""), "")
            // This catch-all runs last, so the named members above are replaced with their values
            // before any other member is dropped.
            t = t.replace(Regex("""\+?\s*MacPlayer\.\w+\s*\+?"""), "")
            t
        }
        // A protocol-relative "//host/…" takes only the origin's scheme.
        val abs = if (expanded.startsWith("//")) origin.substringBefore("//") + expanded
            else if (expanded.startsWith("/")) origin.trimEnd('/') + expanded else expanded
        return abs.takeIf { !it.contains("MacPlayer") && it.startsWith("http") }
    }

    /**
     * A client-side redirect target in [html] (`window.location.href="…"` /
     * `location.replace(…)`), or null. Only absolute (`http…`) or root-relative
     * (`/…`) targets are returned.
     */
    fun jsRedirectTarget(html: String): String? {
        val m = Regex("""(?:window\.)?location\.(?:href\s*=|replace\()\s*["']([^"']+)["']""").find(html)
            ?: return null
        val url = m.groupValues[1]
        return when {
            // Root-relative targets are returned unjoined, so the caller must add the origin.
            url.startsWith("http") -> url
            url.startsWith("/") -> url
            else -> null
        }
    }
}
