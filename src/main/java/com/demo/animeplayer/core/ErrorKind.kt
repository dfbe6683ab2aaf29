package com.demo.animeplayer.core

/**
 * 错误分类。
 */
enum class ErrorKind { Network, Parse, Unknown }
