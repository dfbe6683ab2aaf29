/*
 * Keeps the list of playable sources and the selected source in state flows. The list is built
 * from one fixed built-in source followed by the enabled imported configs. init restores saved
 * configs from AppPrefs or, on first run, reads and saves a seed asset. refreshSubscription
 * fetches configs, saves them, and rebuilds the list through the same apply step. Both paths
 * restore the current source from the saved id, and select switches it, saves the id and notifies
 * AnimeRepository.
 */
package com.demo.animeplayer.data.source

import android.content.Context
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.repo.AppPrefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 番源注册中心：内置番源 + 持久化导入番源，管理当前番源（含导入后的持久化）。
 */
object SourceRegistry {

    /** 内置兜底番源（7sefun）。 */
    private val builtin: List<AnimeSource> = listOf(MacCmsSource(SourceConfig.BUILTIN_7SEFUN))

    private val _sources = MutableStateFlow(builtin)
    val sources: StateFlow<List<AnimeSource>> = _sources

    private val _current = MutableStateFlow(builtin.first())
    val current: StateFlow<AnimeSource> = _current
    val source: AnimeSource get() = _current.value

    /** 已持久化的导入原始配置（含 disabled）。 */
    private val _importedConfigs = MutableStateFlow<List<SourceConfig>>(emptyList())
    val importedConfigs: StateFlow<List<SourceConfig>> = _importedConfigs

    /**
     * Set before any loading, so every init call after the first returns immediately.
     */
    private var initialized = false

    /** 初始化：恢复持久化番源 / 首次装载 seed，并恢复当前番源。幂等。 */
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val saved = AppPrefs.loadSourcesJson()
        // A null or blank saved string counts as having no saved sources. An empty seed is not
        // saved, so the next app start reads the asset again.
        val configs = if (saved.isNullOrBlank()) {
            // 尚无持久化番源：用内置 seed 装载并持久化
            val seed = readSeed(context)
            if (seed.isNotEmpty()) AppPrefs.saveSourcesJson(SourceConfig.listToJson(seed))
            seed
        } else {
            SourceConfig.listFromJson(saved)
        }
        apply(configs)
    }

    /** 从 assets 读取番源订阅格式的 seed（同步，仅在首次持久化前调用）。读取或解析失败时返回空列表。 */
    private fun readSeed(context: Context): List<SourceConfig> = runCatching {
        val json = context.assets.open(SEED_ASSET).use { String(it.readBytes(), Charsets.UTF_8) }
        AnimekoSubscription.parse(json)
    }.getOrElse { emptyList() }

    /** 用导入配置重建完整番源列表（内置兜底在前）并恢复当前番源。 */
    private fun apply(configs: List<SourceConfig>) {
        _importedConfigs.value = configs
        // Disabled configs stay in importedConfigs but get no source object.
        val imported = configs.filter { it.enabled }.map { MacCmsSource(it) }
        // 上游源可能带同 id，过滤掉以免与内置兜底冲突
        val all = builtin + imported.filter { s -> builtin.none { it.id == s.id } }
        _sources.value = all
        val savedId = AppPrefs.loadSourceId()
        // The list always contains the built-in source. So an unknown or missing saved id falls
        // back to it.
        _current.value = all.firstOrNull { it.id == savedId } ?: all.first()
    }

    fun all(): List<AnimeSource> = _sources.value

    fun byId(id: String?): AnimeSource? {
        if (id.isNullOrBlank()) return null
        return _sources.value.firstOrNull { it.id == id }
    }

    /**
     * A null, blank or unknown id yields the current source instead of null.
     */
    fun resolve(id: String?): AnimeSource = byId(id) ?: source

    /** 排除已知坏源，按 tier 升序（同 tier 保持列表序 → 内置优先）返回备选。 */
    fun failoverCandidates(excludeId: String?): List<AnimeSource> =
        _sources.value.filter { it.id != excludeId }.sortedBy { it.tier }

    /** 切换番源并持久化。 */
    fun select(id: String) {
        val s = byId(id) ?: return
        // Selecting the current source again still saves the id, but it does not notify the
        // repository.
        if (_current.value.id == s.id) { AppPrefs.saveSourceId(id); return }
        _current.value = s
        AppPrefs.saveSourceId(id)
        AnimeRepository.onSourceChanged()
    }

    /** 番源订阅刷新结果。 */
    sealed interface RefreshResult {
        data class Success(val total: Int, val imported: Int, val added: Int) : RefreshResult
        data class Failed(val message: String) : RefreshResult
    }

    /**
     * 重新拉取番源订阅：拉取 → 持久化 → 重建番源列表并恢复当前番源。
     * 失败返回 [RefreshResult.Failed]，绝不会清空已有番源。
     */
    suspend fun refreshSubscription(): RefreshResult {
        val error = runCatching {
            val fetched = AnimekoSubscription.fetch()
            // These returns leave refreshSubscription directly. An empty fetch returns before
            // anything is saved, so the existing sources stay.
            if (fetched.isEmpty()) return RefreshResult.Failed("订阅解析为空，结构可能已变化")
            // The ids are captured before apply, so added counts only new ids. For example, ids
            // {built-in, A} becoming {built-in, A, B} gives added = 1.
            val beforeIds = _sources.value.map { it.id }.toSet()
            AppPrefs.saveSourcesJson(SourceConfig.listToJson(fetched))
            apply(fetched)
            return RefreshResult.Success(
                total = _sources.value.size,
                imported = fetched.size,
                added = _sources.value.count { it.id !in beforeIds },
            )
        }.exceptionOrNull()
        // Cancellation is rethrown so that it is not reported as a failed refresh.
        if (error is CancellationException) throw error
        return RefreshResult.Failed(error?.message ?: "订阅刷新失败")
    }

    const val SEED_ASSET = "sources_seed.json"
}
