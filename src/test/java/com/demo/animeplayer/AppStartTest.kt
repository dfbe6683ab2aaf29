/*
 * Robolectric UI test of a first and a second app start on a 411 by 891 dp screen. It launches
 * MainActivity itself, waits on screen text through the compose helpers, and walks the splash, the
 * home under it, the user agreement and the update offer. The agreement is stored through
 * AppPrefs, which is why the relaunch at the end of the same test no longer shows it.
 */
package com.demo.animeplayer

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.demo.animeplayer.data.repo.AppPrefs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start job; also the README's start command, which prints what the home screen shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * An empty rule launches no activity, so each ActivityScenario.launch below decides when the
     * app starts and lets it start twice.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun firstStartShowsHomeUnderSplashThenAgreementThenUpdateOffer() {
        startStub()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.await("splash") { compose.has(hasContentDescription("AnimePlayer")) }
        // the agreement waits until ~3 s after preloading began; the splash comes first, home under it
        assertFalse(compose.has(hasText("用户协议")))
        compose.awaitText("发现")
        compose.await("splash gone") { !compose.has(hasContentDescription("AnimePlayer")) }
        compose.awaitText("用户协议")
        compose.onNodeWithText("同意").performClick()
        assertTrue(AppPrefs.isUserAgreed())
        // the stand-in's feed has a newer versionCode: the offer comes once the agreement is given
        compose.awaitText("发现新版本 v1.6")
        compose.onNodeWithText("稍后再说").performClick()
        compose.await("offer closed") { !compose.has(hasText("发现新版本", substring = true)) }
        compose.awaitText("斗罗大陆")
        println("Home screen shows: " + compose.screenText().joinToString(" | "))

        // agreed once: the next start shows no agreement
        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitText("发现")
        // Waiting 4 s goes past the agreement's roughly 3 s delay, so its absence afterwards means
        // it was not shown at all rather than not yet.
        compose.pass(4000)
        assertFalse(compose.has(hasText("用户协议")))
    }
}
