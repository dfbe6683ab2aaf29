/*
 * Keeps the app's settings and watch state in one private SharedPreferences file through a
 * singleton. init must run first. Until then, loads return their defaults (null, false, 1f or an
 * empty list) and saves are silently ignored. Watch history, the detail session and the play
 * session are stored as JSON strings. Their decoders drop any record whose URL does not start with
 * "http". History is kept newest-first, limited to the newest HISTORY_LIMIT entries, and holds one
 * entry per detailUrl.
 */
package com.demo.animeplayer.data.repo

import android.content.Context
import android.content.SharedPreferences
import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.model.Episode
import org.json.JSONArray
import org.json.JSONObject

object AppPrefs {
    private const val FILE = "anime_player_prefs"
    private const val KEY_SOURCE_ID = "source_id"
    private const val KEY_SOURCES_JSON = "sources_json"
    private const val KEY_USER_AGREED = "user_agreed_v1"
    private const val KEY_PLAYBACK_SPEED = "playback_speed"

    /**
     * Stays null until init runs, and every accessor checks ready() before using the !!
     * dereference.
     */
    private var prefs: SharedPreferences? = null
    private fun ready(): Boolean = prefs != null

    fun init(context: Context) {
        // Only the application context is held, so the singleton never keeps the caller's context
        // alive. Calling init again replaces the instance.
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun loadSourceId(): String? = if (ready()) prefs!!.getString(KEY_SOURCE_ID, null) else null
    /**
     * apply() updates memory at once and writes to disk in the background, so a load right after a
     * save sees the new value.
     */
    fun saveSourceId(id: String) { if (ready()) prefs!!.edit().putString(KEY_SOURCE_ID, id).apply() }

    fun loadSourcesJson(): String? = if (ready()) prefs!!.getString(KEY_SOURCES_JSON, null) else null
    fun saveSourcesJson(json: String) { if (ready()) prefs!!.edit().putString(KEY_SOURCES_JSON, json).apply() }

    fun isUserAgreed(): Boolean = if (ready()) prefs!!.getBoolean(KEY_USER_AGREED, false) else false
    fun setUserAgreed() { if (ready()) prefs!!.edit().putBoolean(KEY_USER_AGREED, true).apply() }

    /**
     * With no stored value, the default 1f is returned.
     */
    fun loadPlaybackSpeed(): Float = if (ready()) prefs!!.getFloat(KEY_PLAYBACK_SPEED, 1f) else 1f
    fun savePlaybackSpeed(speed: Float) { if (ready()) prefs!!.edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply() }

    data class WatchEntry(
        val title: String,
        val coverUrl: String?,
        val detailUrl: String,
        val episodeIndex: Int,
        val episodeName: String,
        val episodePlayUrl: String,
        val positionMs: Long,
        val durationMs: Long,
        val updatedAt: Long,
        val sourceId: String? = null
    )

    private const val KEY_HISTORY = "watch_history"
    private const val KEY_DETAIL_SESSION = "detail_session"
    private const val KEY_PLAY_SESSION = "play_session"
    /**
     * Each history write truncates the list to this many entries.
     */
    private const val HISTORY_LIMIT = 50

    fun recordWatch(
        title: String,
        coverUrl: String?,
        detailUrl: String,
        episodeIndex: Int,
        episodeName: String,
        episodePlayUrl: String,
        positionMs: Long,
        durationMs: Long,
        progressOnly: Boolean = false,
        sourceId: String? = null
    ) {
        if (!ready()) return
        // Every record is a full read, change and rewrite of the whole history string.
        val list = loadHistory().toMutableList()
        // Entries are matched by detailUrl alone, so a series holds one entry that is overwritten
        // as the user moves between episodes. sourceId is not compared here.
        val existing = list.indexOfFirst { it.detailUrl == detailUrl }

        // progressOnly：只更新已有记录的进度，不新建条目
        if (progressOnly && existing < 0) return

        val entry = WatchEntry(
            title, coverUrl, detailUrl, episodeIndex, episodeName, episodePlayUrl,
            positionMs, durationMs, System.currentTimeMillis(), sourceId
        )
        // Moving the match to the front keeps newest-first order. For example, recording B in [A,
        // B, C] gives [B', A, C].
        if (existing >= 0) list.removeAt(existing)
        list.add(0, entry)  // 最新记录靠前
        // take drops the oldest entries. A new 51st entry pushes the last one out.
        prefs!!.edit().putString(KEY_HISTORY, encodeHistory(list.take(HISTORY_LIMIT))).apply()
    }

    /** 未指定 querySourceId 或记录无 sourceId 时只按 URL 命中 */
    private fun sourceMatches(entrySourceId: String?, querySourceId: String?): Boolean =
        querySourceId == null || entrySourceId == null || entrySourceId == querySourceId

    fun loadHistory(): List<WatchEntry> {
        if (!ready()) return emptyList()
        val raw = prefs!!.getString(KEY_HISTORY, null) ?: return emptyList()
        // Corrupt JSON yields an empty list instead of an exception, so callers can't tell
        // corruption from no history.
        return runCatching { decodeHistory(raw) }.getOrDefault(emptyList())
    }

    /** 该集上次断点毫秒数（已看完/无进度返回 null）；传入 sourceId 时只匹配同插件或无 sourceId 的记录 */
    fun loadProgress(episodePlayUrl: String, sourceId: String? = null): Long? {
        // Because history is newest-first, the first match is the most recent entry for that
        // episode URL.
        val e = loadHistory().firstOrNull {
            it.episodePlayUrl == episodePlayUrl && sourceMatches(it.sourceId, sourceId)
        } ?: return null
        val pos = e.positionMs.takeIf { it > 0 } ?: return null
        // Integer math is used. With durationMs 1200000, the cutoff is 1140000, so a position of
        // 1150000 counts as finished and returns null. An unknown duration (0) skips this check.
        if (e.durationMs > 0 && pos >= e.durationMs * 95 / 100) return null
        return pos
    }

    fun clearHistory() {
        if (!ready()) return
        prefs!!.edit().remove(KEY_HISTORY).apply()
    }

    private fun encodeHistory(list: List<WatchEntry>): String {
        val arr = JSONArray()
        for (e in list) arr.put(
            JSONObject()
                .put("title", e.title)
                .put("coverUrl", e.coverUrl ?: "")
                .put("detailUrl", e.detailUrl)
                .put("episodeIndex", e.episodeIndex)
                .put("episodeName", e.episodeName)
                .put("episodePlayUrl", e.episodePlayUrl)
                .put("positionMs", e.positionMs)
                .put("durationMs", e.durationMs)
                .put("updatedAt", e.updatedAt)
                .put("sourceId", e.sourceId ?: "")
        )
        return arr.toString()
    }

    private fun decodeHistory(raw: String): List<WatchEntry> {
        val arr = JSONArray(raw)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            WatchEntry(
                o.optString("title"),
                o.optString("coverUrl").ifEmpty { null },
                o.optString("detailUrl"),
                o.optInt("episodeIndex"),
                o.optString("episodeName"),
                o.optString("episodePlayUrl"),
                o.optLong("positionMs"),
                o.optLong("durationMs"),
                o.optLong("updatedAt"),
                o.optString("sourceId").ifEmpty { null }
            )
        }.filter { it.detailUrl.startsWith("http") }
    }

    /** 保存当前详情页会话。 */
    fun saveDetailSession(brief: AnimeBrief) {
        if (!ready()) return
        val json = JSONObject()
            .put("title", brief.title)
            .put("detailUrl", brief.detailUrl)
            .put("coverUrl", brief.coverUrl ?: "")
            .put("badge", brief.badge ?: "")
            .put("sourceId", brief.sourceId ?: "")
        // Each save overwrites the previous detail session. Only one is kept.
        prefs!!.edit().putString(KEY_DETAIL_SESSION, json.toString()).apply()
    }

    /** detailUrl 必须是 http(s)，否则当成损坏记录丢弃。 */
    fun loadDetailSession(): AnimeBrief? {
        if (!ready()) return null
        val raw = prefs!!.getString(KEY_DETAIL_SESSION, null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            val url = o.optString("detailUrl")
            // runCatching is inline, so this return exits loadDetailSession directly with null.
            if (!url.startsWith("http")) return null
            AnimeBrief(
                o.optString("title"),
                url,
                o.optString("coverUrl").ifEmpty { null },
                o.optString("badge").ifEmpty { null },
                o.optString("sourceId").ifEmpty { null }
            )
        }.getOrNull()
    }

    /** 保存起播时的完整剧集列表和起始集。 */
    fun savePlaySession(data: PlaySession.Data) {
        if (!ready()) return
        val episodes = JSONArray()
        for (ep in data.episodes) episodes.put(
            JSONObject()
                .put("name", ep.name)
                .put("playUrl", ep.playUrl)
                .put("group", ep.group ?: "")
        )
        val json = JSONObject()
            .put("title", data.title)
            .put("coverUrl", data.coverUrl ?: "")
            .put("detailUrl", data.detailUrl ?: "")
            .put("sourceId", data.sourceId ?: "")
            .put("episodes", episodes)
            .put("startIndex", data.startIndex)
        // startIndex is saved as given, with no range check; loadPlaySession clamps it.
        prefs!!.edit().putString(KEY_PLAY_SESSION, json.toString()).apply()
    }

    /** 只保留 http 开头的剧集；没有可用剧集时返回 null。 */
    fun loadPlaySession(): PlaySession.Data? {
        if (!ready()) return null
        val raw = prefs!!.getString(KEY_PLAY_SESSION, null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            // A missing or non-array episodes field ends the load with null.
            val arr = o.optJSONArray("episodes") ?: return null
            val episodes = (0 until arr.length()).mapNotNull { i ->
                val e = arr.optJSONObject(i) ?: return@mapNotNull null
                Episode(
                    e.optString("name"),
                    e.optString("playUrl"),
                    e.optString("group").ifEmpty { null }
                )
            }.filter { it.playUrl.startsWith("http") }
            if (episodes.isEmpty()) return null
            PlaySession.Data(
                title = o.optString("title"),
                coverUrl = o.optString("coverUrl").ifEmpty { null },
                detailUrl = o.optString("detailUrl").ifEmpty { null },
                sourceId = o.optString("sourceId").ifEmpty { null },
                episodes = episodes,
                startIndex = o.optInt("startIndex").coerceIn(0, episodes.size - 1)
            )
        }.getOrNull()
    }
}
