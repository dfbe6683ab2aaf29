package com.demo.animeplayer.data.source

/**
 * 爬虫异常，区分网络错误与解析错误。
 */
sealed class SourceException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** 网络请求失败 */
    class Network(message: String, cause: Throwable? = null) : SourceException(message, cause)

    /** 页面解析失败 */
    class Parse(message: String, cause: Throwable? = null) : SourceException(message, cause)
}
