/*
 * Shared helpers for the Robolectric UI tests: launching the app past its agreement, stepping time
 * and polling the Compose semantics tree. Every wait goes through await, which alternates a check
 * with step. Each step moves Compose's clock, the main looper and the wall clock together, because
 * screens post work to the looper and network calls finish on real threads.
 */
package com.demo.animeplayer

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.demo.animeplayer.data.repo.AppPrefs
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server (stubs/) for this JVM. */
fun startStub() = stubs.StubServer.start()

/** Launches the app as a user does, with the agreement already given (not a first run). */
fun launchAgreedApp(): ActivityScenario<MainActivity> {
    AppPrefs.init(ApplicationProvider.getApplicationContext())
    AppPrefs.setUserAgreed()
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Waits until [cond] holds, moving Compose's clock, Robolectric's main-looper clock and real time
 * (network calls of the stand-in run on real threads).
 */
fun ComposeTestRule.await(what: String, steps: Int = 1500, cond: () -> Boolean) {
    // With the default 1500 steps the wait covers 30 s of app time and at least 15 s of real sleep
    // before it gives up.
    repeat(steps) {
        // An exception from cond, such as a null session read with !!, counts as not yet true
        // instead of failing the test.
        if (runCatching(cond).getOrDefault(false)) return
        step()
    }
    // The message carries everything readable on screen, to show where the app got stuck.
    throw AssertionError("timed out waiting for $what\n" + screenText().joinToString(" | "))
}

/**
 * Taps a bottom tab once any running transition is over (app time). The app drops tab taps within
 * 350 ms of the last one by the wall clock, so that much real time passes first too.
 */
fun ComposeTestRule.tab(label: String) {
    val selected = SemanticsMatcher.expectValue(SemanticsProperties.Selected, true)
    // pass(400) runs 20 steps of 20 ms; the real sleep then covers the 350 ms tap guard. pass
    // always rounds down to whole steps, so pass(30) moves 20 ms and anything under 20 moves
    // nothing.
    pass(400)
    Thread.sleep(400)
    onNodeWithText(label).performClick()
    // The tap counts only once the node with this label reports Selected.
    await("tab $label") { onAllNodes(hasText(label).and(selected)).fetchSemanticsNodes(false).isNotEmpty() }
}

/** Lets [ms] of app time pass. */
fun ComposeTestRule.pass(ms: Int) = repeat(ms / 20) { step() }

/**
 * One 20 ms tick: ignoreFrameDuration keeps the advance at exactly 20 ms, idling the looper runs
 * main-thread work due in that span, and the 10 ms sleep gives background threads real time.
 */
private fun ComposeTestRule.step() {
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(20, ignoreFrameDuration = true)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Thread.sleep(10)
}

fun ComposeTestRule.has(matcher: SemanticsMatcher): Boolean {
    // the banner's auto-play never lets Compose go idle: time moves only in [await]
    mainClock.autoAdvance = false
    // The unmerged tree exposes texts inside merged clickable nodes, and with no root required the
    // check reads false instead of throwing before a window exists.
    return onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    await("\"$text\"") { has(hasText(text, substring)) }

/** Every text and content description on screen, in tree order. */
fun ComposeTestRule.screenText(): List<String> {
    mainClock.autoAdvance = false
    val out = ArrayList<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
        n.children.forEach(::walk)
    }
    // Starts from every root the rule can see, so more than one window is walked.
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
    return out
}
