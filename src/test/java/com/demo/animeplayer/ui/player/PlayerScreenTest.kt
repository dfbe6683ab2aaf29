/*
 * Plays episodes through the whole app against the stub sites, with ExoPlayer under Robolectric.
 * Each test launches past the agreement, opens an anime from home and taps an episode, then
 * watches PlaySession, AppPrefs and the time label. The clips are a few seconds long, so the tests
 * see an episode finish and the next one start, progress saved on leaving and resumed on return,
 * an HLS stream end, a volume drag, and the stop at a line's last episode.
 */
package com.demo.animeplayer.ui.player

import android.content.Context
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.demo.animeplayer.await
import com.demo.animeplayer.awaitText
import com.demo.animeplayer.data.repo.AppPrefs
import com.demo.animeplayer.data.repo.PlaySession
import com.demo.animeplayer.has
import com.demo.animeplayer.launchAgreedApp
import com.demo.animeplayer.pass
import com.demo.animeplayer.startStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PlayerScreenTest {
    /**
     * The rule is empty because the activity comes from ActivityScenario in launchAgreedApp.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ep1 = "https://www.7sefun.top/vodplay/101-1-1.html"
    private val ep2 = "https://www.7sefun.top/vodplay/101-1-2.html"

    /**
     * The presence of the pause button is taken to mean that playback is running.
     */
    private fun playing() = compose.has(hasContentDescription("暂停"))

    /** From home, opens [title]'s detail and taps [episode] on its first line. */
    private fun openFirstEpisode(title: String, episode: String = "第01集") {
        // 换一批 marks the home screen as loaded; the 600 ms pass lets its transitions settle before
        // the tap.
        compose.awaitText("换一批")
        compose.pass(600)
        // A title can show up more than once on home, so the last match is tapped.
        compose.onAllNodesWithText(title).onLast().performClick()
        compose.awaitText("线路一")
        // The first match belongs to 线路一, the first line.
        compose.onAllNodesWithText(episode).onFirst().performClick()
    }

    @Test
    fun episodePlaysMovesOnAtTheEndSavesProgressAndResumes() {
        startStub()
        System.setProperty("stub.update.versionCode", "6")
        val scenario = launchAgreedApp()
        openFirstEpisode("斗罗大陆")

        // resolved through the chain, ExoPlayer plays the stand-in's clip
        compose.await("playing") { playing() }
        // The session starts at ep1, the episode that was tapped.
        assertEquals(ep1, PlaySession.state.value!!.episodes[PlaySession.state.value!!.startIndex].playUrl)
        compose.onNodeWithText("1x").performClick()
        compose.awaitText("1.5x")
        compose.onNodeWithText("1.5x").performClick()
        // The chosen speed is written to AppPrefs.
        compose.await("speed saved") { AppPrefs.loadPlaybackSpeed() == 1.5f }

        // the 3-s clip ends: the next episode starts and the finished one is in the history
        compose.await("next episode") { PlaySession.state.value!!.startIndex == 1 && AppPrefs.loadHistory().isNotEmpty() }
        val first = AppPrefs.loadHistory().first()
        assertEquals("第01集", first.episodeName)
        // A finished episode keeps no resume point.
        assertNull(AppPrefs.loadProgress(ep1, "7sefun"))   // watched to the end
        // 00:01 on the label confirms that episode 2 has moved past its start.
        compose.await("episode 2 playing") { playing() && compose.has(hasText("00:01 /", substring = true)) }

        // leaving saves where episode 2 is; opening it again resumes there
        compose.onNodeWithContentDescription("返回").performClick()
        compose.awaitText("简介")
        compose.await("progress saved") { AppPrefs.loadProgress(ep2, "7sefun") != null }
        val saved = AppPrefs.loadProgress(ep2, "7sefun")
        // Saved in milliseconds: at least the 1 s seen on the label and under the clip's 3-s end.
        assertTrue(saved!! in 1000L..2800L)
        compose.pass(600)
        compose.onAllNodesWithText("第02集").onFirst().performClick()
        // Resuming shows the saved offset, formatted by formatTime, before the slash.
        compose.awaitText(formatTime(saved) + " / ", substring = true)
        compose.await("playing again") { playing() }
        scenario.close()
    }

    @Test
    fun hlsEpisodePlaysToItsEnd() {
        startStub()
        System.setProperty("stub.update.versionCode", "6")
        launchAgreedApp()
        // 凡人修仙传's lines on 7sefun end in an .m3u8 playlist
        openFirstEpisode("凡人修仙传")
        compose.await("playing") { playing() }
        // Index 1 means the first episode ended and play moved on to the next.
        compose.await("played to the end") { PlaySession.state.value!!.startIndex == 1 }
        assertEquals("7sefun", PlaySession.state.value!!.sourceId)
    }

    @Test
    fun slowVolumeDragAddsUpAndALineStopsAtItsLastEpisode() {
        startStub()
        System.setProperty("stub.update.versionCode", "6")
        launchAgreedApp()
        // line 1's last episode; line 2's episodes follow it in the session's list
        openFirstEpisode("斗罗大陆", "第03集")
        compose.await("playing") { playing() }
        val audio = ApplicationProvider.getApplicationContext<Context>().getSystemService(AudioManager::class.java)!!
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // an upward drag on the video's right half, a few pixels per move
        compose.onRoot().performTouchInput {
            // 60 moves of 3 px raise the finger 180 px in total at three quarters of the width, so
            // only the summed small moves can lift the volume.
            down(Offset(width * 0.75f, 150f))
            repeat(60) { moveBy(Offset(0f, -3f)) }
            up()
        }
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before)
        // The clip has run to its 3-s end.
        compose.awaitText("00:03 / 00:03")
        compose.pass(1000)
        assertEquals(2, PlaySession.state.value!!.startIndex)
    }
}
