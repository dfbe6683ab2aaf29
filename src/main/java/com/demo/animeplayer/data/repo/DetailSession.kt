/*
 * Holds the brief whose detail page should open and persists each one through AppPrefs, so
 * restoreIfNeeded can refill the flow while it is still null.
 */
package com.demo.animeplayer.data.repo

import com.demo.animeplayer.data.model.AnimeBrief
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 详情页导航会话：记住"最近一个要打开详情的 brief"。
 */
object DetailSession {
    private val _target = MutableStateFlow<AnimeBrief?>(null)
    val target: StateFlow<AnimeBrief?> = _target

    fun open(brief: AnimeBrief) {
        AppPrefs.saveDetailSession(brief)
        // 重发机制：如果已经是同一个 brief，先置 null 再置值，StateFlow 才会通知
        if (_target.value == brief) _target.value = null
        _target.value = brief
    }

    /**
     * 恢复上次持久化的详情目标。
     * 仅当 target 仍为 null 时填充,不会覆盖已有的目标。
     */
    fun restoreIfNeeded() {
        if (_target.value == null) {
            _target.value = AppPrefs.loadDetailSession()
        }
    }
}
