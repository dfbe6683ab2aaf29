package com.demo.animeplayer.data.net

import com.demo.animeplayer.data.source.SourceException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 网络请求工具：浏览器 UA + 可选 Referer 的 GET，阻塞 I/O 在 IO 线程执行。
 * 非 2xx 与 IOException 统一转为 [SourceException.Network]。
 */
object HttpKit {
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/124.0 Mobile Safari/537.36"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** 播放页跳转用的短超时客户端。 */
    private val fastClient = client.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    suspend fun getBody(url: String, referer: String?): String = get(client, url, referer)

    suspend fun getFastBody(url: String, referer: String?): String = get(fastClient, url, referer)

    /** 带播放所需 referer/headers 请求媒体的前两个字节；2xx/206 视为可播，任何失败返回 false。 */
    suspend fun probeMedia(url: String, referer: String?, headers: Map<String, String>): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                val request = request(url, referer).newBuilder().header("Range", "bytes=0-1")
                    .apply { headers.forEach { (k, v) -> header(k, v) } }.build()
                fastClient.newCall(request).execute().use { it.isSuccessful }
            }.getOrDefault(false)
        }

    private suspend fun get(client: OkHttpClient, url: String, referer: String?): String =
        withContext(Dispatchers.IO) {
            val request = try {
                request(url, referer)
            } catch (e: IllegalArgumentException) {
                throw SourceException.Network("非法地址: $url", e)
            }
            try {
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw SourceException.Network("HTTP ${resp.code}: $url")
                    resp.body?.string().orEmpty()
                }
            } catch (e: IOException) {
                throw SourceException.Network("网络请求失败: $url (${e.message})", e)
            }
        }

    private fun request(url: String, referer: String?): Request =
        Request.Builder().url(url).header("User-Agent", USER_AGENT)
            .apply { if (!referer.isNullOrBlank()) header("Referer", referer) }
            .build()
}
