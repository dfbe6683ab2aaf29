/*
 * Keeps the current playback snapshot in a StateFlow and writes each change through AppPrefs.
 * start, switchTo and replaceWith each emit a whole new Data, and restoreIfNeeded reloads the
 * saved one only while the state is null.
 */
package com.demo.animeplayer.data.repo

import com.demo.animeplayer.data.model.Episode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 播放会话：原子携带"播放所需的一切"，不可变、可全量替换，并持久化以便恢复。
 */
object PlaySession {
    /**
     * An immutable snapshot: startIndex is the episode to play first.
     */
    data class Data(
        val title: String,
        val coverUrl: String?,
        val detailUrl: String?,
        val sourceId: String? = null,
        val episodes: List<Episode>,
        val startIndex: Int,
    )

    private val _state = MutableStateFlow<Data?>(null)
    val state: StateFlow<Data?> = _state

    fun start(
        title: String,
        coverUrl: String?,
        detailUrl: String?,
        episodes: List<Episode>,
        index: Int,
        sourceId: String? = null,
    ) {
        // The index is clamped. With 5 episodes, 7 becomes 4. With no episodes the range is 0..0,
        // so startIndex is 0.
        val d = Data(title, coverUrl, detailUrl, sourceId, episodes,
            index.coerceIn(0, (episodes.size - 1).coerceAtLeast(0)))
        _state.value = d
        AppPrefs.savePlaySession(d)  // 持久化,进程被回收后恢复用
    }

    /** 仅换集号 */
    fun switchTo(index: Int): Data? {
        val cur = _state.value ?: return null
        // An out-of-range index leaves the state and the saved copy untouched and returns null.
        if (index !in cur.episodes.indices) return null
        val d = cur.copy(startIndex = index)
        _state.value = d
        AppPrefs.savePlaySession(d)
        return d
    }

    fun replaceWith(data: Data) {
        // Stored as given, without clamping startIndex.
        _state.value = data
        AppPrefs.savePlaySession(data)
    }

    /**
     * 恢复上次持久化的播放会话;仅当当前会话为 null 时填充。
     */
    fun restoreIfNeeded() {
        if (_state.value == null) {
            _state.value = AppPrefs.loadPlaySession()
        }
    }
}
