package com.demo.animeplayer.core

/**
 * 页面的四态 UI 状态：加载中 / 失败 / 空 / 成功。
 *
 * 对称性：协议层以 sealed interface 表达"不相交"关系，允许 exhaustive when。
 */

sealed interface UiState<out T> {

    /** 加载中。 */
    data object Loading : UiState<Nothing>

    /**
     * 加载失败。
     *
     * @property message 用户可读的错误摘要（已经过 [toUiStateError] 归一化）。
     * @property kind 错误分类，用于 UI 层决定文案/图标/是否提供不同的恢复动作。
     * @property canRetry 是否允许重试（默认 true）。
     */
    data class Error(
        val message: String,
        val kind: ErrorKind = ErrorKind.Unknown,
        val canRetry: Boolean = true,
    ) : UiState<Nothing>

    /** 无数据：源返回成功但内容为空。与 Error 区分以便 UI 用不同语气文案。 */
    data class Empty(val message: String, val hint: String? = null) : UiState<Nothing>

    /** 加载成功：data 为首屏业务模型。 */
    data class Content<T>(val data: T) : UiState<T>
}
