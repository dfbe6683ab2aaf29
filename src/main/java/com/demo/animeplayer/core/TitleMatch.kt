/*
 * Scores how alike two titles are on a 0 to 1 scale and uses that to pick the matching show or
 * episode from another source. Both sides go through normalize (full-width to half-width, bracket
 * contents stripped, only letters and digits kept, lowercased). score then tries equality, then
 * substring containment, then edit distance. bestBrief and matchEpisodeIndex build on score and
 * normalizeEpisode, and nothing is kept between calls.
 */
package com.demo.animeplayer.core

import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.model.Episode
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * 跨源标题模糊匹配的纯函数实现。
 *
 * 放在 core 层、无 Android class 引用，便于纯 JUnit 测试。所有函数均为 pure function：
 * 不读共享可变状態、不做 I/O、不调用 logger，确保并发调用安全。
 *
 * 匹配流水线：
 *   1. normalize：全角转半角 → 剥括号内容 → 去标点 → 去空格 → 转小写
 *   2. equals：完全相等 → 1.0
 *   3. contains：子串包含 → 按短串占长串的比例在基底（短串 ≤2 字为 0.62，否则 0.78）与 1.0 之间插值
 *   4. levenshtein：编辑距离并取 1 - d / max
 */
internal object TitleMatch {

    /** 启发式分数门槛：不高于此值就不要勉强选。 */
    const val MIN_SCORE = 0.6f

    // 括号对：【】()（）[]「」〖〗 之中内容属于集合信息或标注，归一化前整体剥离，
    // 否则「外文标题 【中文字幕】」会把『中文字幕』当成标题景特有污染分率。
    private val BRACKET_PATTERNS: List<Regex> = listOf(
        "【" to "】",
        "(" to ")",
        "（" to "）",
        "[" to "]",
        "「" to "」",
        "〖" to "〗",
    ).map { (open, close) ->
        // 对括号字符做正则转义，避免被当成特殊字符
        Regex("${classEscape(open)}[^${classEscape(close)}]*${classEscape(close)}")
    }

    /**
     * Marker characters that normalizeEpisode removes so that "第1集" and "1話" both reduce to the
     * same number.
     */
    private val EPISODE_NOISE = setOf('第', '集', '话', '話', '回', '期', '篇', '章')

    /** 标题归一化：全角转半角 → 剥括号内容 → 去标点空白 → 转小写。中日混杂更好用。 */
    fun normalize(raw: String): String {
        // Computed from the raw input before bracket stripping, so it can serve as the fallback
        // when stripping leaves nothing.
        val kept = raw.toHalfWidth()
            .filter { it.isLetterOrDigit() }
            .lowercase()
        // 剥括号内容：优先尝试；若剥完得到空字符串再用原始序列。
        var stripped = raw
        // Each pattern removes a whole non-nested bracket pair with its contents, e.g.
        // "Title【中文字幕】" becomes "Title".
        for (re in BRACKET_PATTERNS) {
            stripped = re.replace(stripped, "")
        }
        val keptStripped = stripped.toHalfWidth()
            .filter { it.isLetterOrDigit() }
            .lowercase()
        // For an input that is only a bracket, such as "【中文字幕】", the stripped form is empty, so
        // "中文字幕" is returned instead.
        return if (keptStripped.isEmpty()) kept else keptStripped // stripped 整体是括号时退回原序列
    }

    private fun classEscape(ch: String): String = when (ch) {
        "-", "\\", "^", "[", "]", "&", "(", ")" -> "\\$ch"
        else -> ch
    }

    private fun String.toHalfWidth(): String {
        val sb = StringBuilder(length)
        for (c in this) {
            when {
                c == '　' -> sb.append(' ')
                // The full-width forms U+FF01..U+FF5E sit exactly 0xFEE0 above ASCII, so "１２"
                // becomes "12".
                c in '！'..'～' -> sb.append((c.code - 0xFEE0).toChar())
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * 集数归一化：在 [normalize] 基础上去掉前缀 "ep"、常见标注词（第、集、话、話、回、期、篇、章）和前导 0。
     *
     * 归一化后不同来源的"第1集"和原始"１"应判定为同一。
     * 例如：
     *   "第1话" / "12"　→ "1" / "12"
     *   "第01集"         → "1"
     *   "１２話"         → "12"（使用全角数字）
     */
    fun normalizeEpisode(raw: String): String {
        // The "ep" prefix is removed before the marker filter and the zero trim, e.g. "EP03"
        // becomes "03" and then "3".
        val n = normalize(raw).removePrefix("ep")
        val clean = n.filterNot { it in EPISODE_NOISE }.trimStart('0')
        // An all-zero or all-marker input such as "第00集" collapses to "0" rather than to an empty
        // string.
        return clean.ifEmpty { "0" }
    }

    /**
     * 给 (query, candidate) 打分，范围 [0, 1]。越高越像；任一方归一化后为空时为 0。
     *
     * 注意：contains 倍率按短串占长串的比例折实，短片名命中时优选整分。
     */
    fun score(query: String, candidate: String): Float {
        val q = normalize(query)
        val c = normalize(candidate)
        if (q.isEmpty() || c.isEmpty()) return 0f
        if (q == c) return 1f
        if (q.contains(c) || c.contains(q)) {
            // 短串长度占比越大越稳（避免『进道』误中『进道2』）。
            val ratio = min(q.length, c.length).toFloat() / max(q.length, c.length)
            // 基底：短串不超过 2 字为 0.62，否则 0.78；再按 ratio 向 1.0 插值。
            val floor = if (min(q.length, c.length) <= 2) 0.62f else 0.78f
            // For "进击" inside "进击的巨人", ratio = 2/5 = 0.4 and floor = 0.62, giving 0.62 + 0.38 ×
            // 0.4 = 0.772.
            return floor + (1f - floor) * ratio
        }
        val d = levenshtein(q, c)
        val maxLen = max(q.length, c.length)
        // For "abcd" against "abce", d = 1 and maxLen = 4, giving 0.75.
        return (1f - d / maxLen.toFloat()).coerceAtLeast(0f)
    }

    /** 在 candidates 中选最高分；不高于 [MIN_SCORE] 返回 null。 */
    fun bestBrief(query: String, candidates: List<AnimeBrief>): AnimeBrief? {
        var best: AnimeBrief? = null
        // Starting at MIN_SCORE with a strict > means a score equal to 0.6 is never chosen and
        // ties keep the earlier candidate; an empty list yields null.
        var bestScore = MIN_SCORE
        for (candidate in candidates) {
            val s = score(query, candidate.title)
            if (s > bestScore) {
                bestScore = s
                best = candidate
            }
        }
        return best
    }

    /**
     * 在 candidates 中按 (targetName, ordinal) 找对齐剧集下标。
     *
     * 优先顺序（名字优先以应对跨源编排异差）：
     *   1. normalizeEpisode(targetName) 与 normalizeEpisode(ep.name) 完全一致 → 精确命中。
     *   2. ordinal in 0..candidates.lastIndex → 编号兜底。
     *   3. 按名字中最后一段数字与候选名字中的最后一段数字比对。
     *   4. 都未命中返回 null。
     */
    fun matchEpisodeIndex(
        targetName: String,
        ordinal: Int,
        candidates: List<Episode>,
    ): Int? {
        if (candidates.isEmpty()) return null
        val normalizedTarget = normalizeEpisode(targetName)
        if (normalizedTarget.isNotEmpty()) {
            val byName = candidates.indexOfFirst { normalizeEpisode(it.name) == normalizedTarget }
            if (byName >= 0) return byName
        }
        // A position-based fallback, so an in-range ordinal wins over the last-number comparison
        // below, which is only reached when the ordinal is out of range.
        if (ordinal in 0..candidates.lastIndex) return ordinal
        val targetNumber = numbersOf(targetName) ?: return null
        val byNumber = candidates.indexOfFirst { numbersOf(it.name) == targetNumber }
        return byNumber.takeIf { it >= 0 }
    }

    /**
     * Takes the last run of digits, so "S2 第12集" gives 12; a run too large for Int yields null.
     */
    private fun numbersOf(raw: String): Int? =
        Regex("\\d+").findAll(raw).lastOrNull()?.value?.toIntOrNull()

    /**
     * 双缓冲迭代 Levenshtein 距离。输入期望已 normalize；
     * 截断到 64 字符，避免极端长串耗时。
     */
    fun levenshtein(a: String, b: String): Int {
        val s = a.take(64)
        val t = b.take(64)
        if (s.isEmpty()) return t.length
        if (t.isEmpty()) return s.length
        // prev holds the distances for the previous row of s against every prefix of t, and starts
        // as 0..t.length for the empty prefix of s.
        var prev = IntArray(t.length + 1) { it }
        var curr = IntArray(t.length + 1)
        for (i in 1..s.length) {
            curr[0] = i
            for (j in 1..t.length) {
                val cost = if (s[i - 1] == t[j - 1]) 0 else 1
                curr[j] = min(
                    curr[j - 1] + 1,
                    min(prev[j] + 1, prev[j - 1] + cost),
                )
            }
            // After the swap prev holds the row just filled, which is why the result is read from
            // prev.
            val tmp = prev; prev = curr; curr = tmp
        }
        return prev[t.length]
    }
}
