/*
 * Builds the same fade-out as AppNavHostTabExit; the transition scope is ignored, so every route
 * pair gets this TAB_FADE_MS fade.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.demo.animeplayer.ui.components.Motion

internal val AppNavHostTabExitAlt = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
    fadeOut(tween(TAB_FADE_MS, easing = Motion.easing), 0f)
}
