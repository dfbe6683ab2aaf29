/*
 * Robolectric tests of the 我的 tab on a narrow 360 dp screen. They cover refreshing the
 * subscription and picking a source, then the watch history, cache and about entries. They also
 * follow the app update from check through download to the install intent. Each test calls
 * startStub and sets stub.update.versionCode first, and the last one calls AppUpdater directly
 * without the UI.
 */
package com.demo.animeplayer

import android.content.Intent
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.demo.animeplayer.core.update.AppUpdater
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.repo.AppPrefs
import com.demo.animeplayer.data.source.SourceRegistry
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class MineTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Called only after launch; it waits for home, switches tab and waits for the refresh entry,
     * so the taps that follow hit a loaded screen.
     */
    private fun openMine() {
        compose.awaitText("发现")
        compose.tab("我的")
        compose.awaitText("刷新订阅源")
    }

    @Test
    fun refreshImportsSubscriptionAndSelectingASourceReloadsHome() {
        startStub()
        System.setProperty("stub.update.versionCode", "6")
        launchAgreedApp()
        openMine()
        compose.onNodeWithText("刷新订阅源").performClick()
        // the adult-named source is filtered out; the unverified one is imported but not enabled
        compose.awaitText("订阅已更新：导入 4 个源（新增 3 个）")
        assertEquals(listOf("7sefun", "vdm5-com", "hc34567-com", "yinghua2-com"), SourceRegistry.sources.value.map { it.id })
        // dmfree-net is kept among the imported configs but, not being enabled, is absent from the
        // source list checked above.
        assertFalse(SourceRegistry.importedConfigs.value.first { it.id == "dmfree-net" }.enabled)

        compose.onNodeWithText("VDM5动漫").performClick()
        assertEquals("vdm5-com", AppPrefs.loadSourceId())
        compose.tab("首页")
        compose.awaitText("当前番源：VDM5动漫")
        compose.awaitText("青空的约定")

        // a failing fetch reports it and keeps the sources
        System.setProperty("stub.subscription.fail", "true")
        compose.tab("我的")
        compose.awaitText("刷新订阅源")
        compose.onNodeWithText("刷新订阅源").performClick()
        compose.awaitText("刷新失败：", substring = true)
        // Cleared at once so that later refreshes and tests are not failed.
        System.clearProperty("stub.subscription.fail")
        // These are still the four sources from the earlier refresh.
        assertEquals(4, SourceRegistry.sources.value.size)
    }

    @Test
    fun historyCacheUpdateAndAbout() {
        startStub()
        System.setProperty("stub.update.versionCode", "6")
        val scenario = launchAgreedApp()
        // Waiting for the home page in the cache first makes the later count of 2 items exactly
        // home plus the detail.
        compose.await("home cached") { AnimeRepository.cacheCount.value == 1 }
        // 30_000 of 100_000 ms watched is what the entry shows as 已看 30%.
        AppPrefs.recordWatch(
            "斗罗大陆", null, "https://www.7sefun.top/voddetail/101.html", 1, "第02集",
            "https://www.7sefun.top/vodplay/101-1-2.html", 30_000, 100_000, sourceId = "7sefun",
        )
        openMine()
        compose.awaitText("第02集 · 已看 30%")
        // an entry opens its detail
        compose.onNodeWithText("第02集 · 已看 30%").performClick()
        compose.awaitText("简介")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("清空记录")
        // Taps made during the transition back to the tab are not taken, as NavigationTest notes.
        compose.pass(600)
        compose.onNodeWithText("清空记录").performClick()
        compose.awaitText("观看记录已清空")
        assertTrue(AppPrefs.loadHistory().isEmpty())

        // cache: the detail just opened is cached too
        compose.awaitText("2 项")
        compose.onNodeWithText("清除缓存").performClick()
        compose.awaitText("0 项")
        assertTrue(compose.has(hasText("已清除")))

        compose.onNodeWithText("关于").performScrollTo().performClick()
        compose.awaitText("版本 v1.5", substring = true)
        compose.onNodeWithText("确定").performClick()
        compose.await("about closed") { !compose.has(hasText("版本 v1.5", substring = true)) }

        // update: same versionCode → latest; newer → offer, download, install
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        // Version code 6 is the installed one, so v1.5 is reported as latest; 7 is newer and
        // offers v1.6.
        compose.awaitText("已是最新版本 v1.5")
        System.setProperty("stub.update.versionCode", "7")
        compose.onNodeWithText("检查更新").performClick()
        compose.awaitText("发现新版本 v1.6")
        compose.onNodeWithText("立即更新").performClick()
        compose.awaitText("安装更新")
        // The downloaded file is named by the offered version code, 7 here, and must hold 65536
        // bytes.
        val apk = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "updates/update-7.apk")
        assertEquals(65536L, apk.length())
        compose.onNodeWithText("安装更新").performClick()
        // Robolectric captures the started activity. It must view the file as a package archive
        // through the FileProvider authority and grant read access to the URI.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.demo.animeplayer.fileprovider", intent.data?.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // back from the installer: the ready offer closes with the back key
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        compose.await("offer closed") { !compose.has(hasText("安装更新")) }
    }

    @Test
    fun downloadReportsProgressUpToOne() {
        startStub()
        System.setProperty("stub.update.versionCode", "8")
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val info = (runBlocking { AppUpdater.check() } as AppUpdater.CheckResult.Available).info
        assertEquals("1.7", info.versionName)
        val seen = ArrayList<Float>()
        val file = runBlocking { AppUpdater.download(ctx, info) { seen += it } }
        assertEquals(1f, seen.last())
        assertEquals(seen.sorted(), seen)
        assertEquals(65536L, file.length())
    }
}
