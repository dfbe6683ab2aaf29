/*
 * A closed set of play-info resolution states; only Ready carries the info, while Failed and
 * Failover each carry a message.
 */
package com.demo.animeplayer.ui.player

import com.demo.animeplayer.data.model.PlayInfo

/** 播放信息解析状态 */
sealed interface ResolveState {
    data object Idle : ResolveState
    data object Loading : ResolveState
    data class Ready(val info: PlayInfo) : ResolveState
    data class Failed(val message: String) : ResolveState
    data class Failover(val message: String) : ResolveState
}
