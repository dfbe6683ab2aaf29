/*
 * Turns any Throwable into a UiState.Error with a fixed user-facing message and an ErrorKind,
 * except cancellation, which is rethrown. The SourceException branches come first, so they keep
 * their own message and kind ahead of the generic IOException branch. Each branch that returns
 * leaves canRetry at its default of true.
 */
package com.demo.animeplayer.core

import com.demo.animeplayer.data.source.SourceException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 把任意 [Throwable] 归一化为 [UiState.Error] 的扩展。
 *
 * 设计意图：协议里的 [ErrorKind] 是"源角度"的语义分类，这里补上"UI 呈现角度"的
 * 语义层：把零散的源错误统一成稳定的用户文案，保证对同一类异常展示一致的文本。
 */
fun Throwable.toUiStateError(): UiState.Error = when {
    // CancellationException 永远不应穿透到 UI 状态，
    // 协程取消时直接重新抛出，让框架高层接管。
    this is CancellationException -> throw this
    this is SourceException.Network -> UiState.Error(
        message = message ?: "网络请求失败",
        kind = ErrorKind.Network,
        // 网络层错误统一允许重试。
    )

    this is SourceException.Parse -> UiState.Error(
        message = message ?: "页面解析失败",
        kind = ErrorKind.Parse,
    )

    // A plain IOException always gets the fixed text and ignores its own message.
    this is IOException -> UiState.Error(
        message = "网络连接失败，请检查网络后重试",
        kind = ErrorKind.Network,
    )

    else -> UiState.Error(
        message = message ?: "出错了，请稍后重试",
        kind = ErrorKind.Unknown,
    )
}
