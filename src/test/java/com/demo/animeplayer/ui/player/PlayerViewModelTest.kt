/*
 * Checks how PlayerViewModel resolves the session's episode into a playable URL. play loads a
 * 7sefun detail through AnimeRepository, starts PlaySession at an episode index and builds a fresh
 * view model that reads the session, and readyUrl waits for the resolution. The cases are a
 * working line, a dead line that falls back to the other line of the same source, and an anime
 * dead on every line that moves to another subscribed source and updates the session.
 */
package com.demo.animeplayer.ui.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.demo.animeplayer.await
import com.demo.animeplayer.data.repo.AnimeRepository
import com.demo.animeplayer.data.repo.AppPrefs
import com.demo.animeplayer.data.repo.PlaySession
import com.demo.animeplayer.data.source.SourceRegistry
import com.demo.animeplayer.startStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Play-URL resolution with same-source line failover and cross-source failover. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun play(id: Int, index: Int): PlayerViewModel {
        val detail = runBlocking { AnimeRepository.getDetail(SourceRegistry.source, "https://www.7sefun.top/voddetail/$id.html") }
        PlaySession.start(detail.brief.title, detail.brief.coverUrl, detail.brief.detailUrl, detail.episodes, index, detail.brief.sourceId)
        return PlayerViewModel()
    }

    private fun PlayerViewModel.readyUrl(): String {
        // Waits for either end state; a Failed result then fails the cast below with a
        // ClassCastException.
        compose.await("resolved") { resolve.value is ResolveState.Ready || resolve.value is ResolveState.Failed }
        return (resolve.value as ResolveState.Ready).info.url
    }

    @Test
    fun deadLineFailsOverToTheOtherLineThenToAnotherSource() {
        startStub()
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        AppPrefs.init(ctx)
        // Both are set up before play, which reads the registry and the session through them.
        SourceRegistry.init(ctx)

        assertEquals("https://www.7sefun.top/media/101-1-1.mp4", play(101, 0).readyUrl())

        // 剑与魔法的黄昏: line 1's media is gone, its line 2 plays the same episode
        assertEquals("https://www.7sefun.top/media/107-2-2.mp4", play(107, 1).readyUrl())
        // The session's index moves from 1 to the line-2 entry of the same episode.
        assertEquals(4, PlaySession.state.value!!.startIndex)

        // 星海余烬 is dead on every line here; another source of the subscription has it
        runBlocking { SourceRegistry.refreshSubscription() }
        val vm = play(104, 2)
        assertEquals("https://www.vdm5.com/media/104-1-3.mp4", vm.readyUrl())
        assertEquals("已自动选择「VDM5动漫」播放（「7sefun」不可用）", vm.notice.value)
        assertEquals("vdm5-com", PlaySession.state.value!!.sourceId)
        // The session now points at VDM5's own detail page.
        assertEquals("https://www.vdm5.com/anime/104.html", PlaySession.state.value!!.detailUrl)
    }
}
