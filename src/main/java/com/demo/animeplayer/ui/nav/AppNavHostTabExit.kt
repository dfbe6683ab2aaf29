/*
 * Tab fade-out paired with AppNavHostTabEnter: content fades to alpha 0f over TAB_FADE_MS, so both
 * sides of a tab switch share one duration.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.demo.animeplayer.ui.components.Motion

internal val AppNavHostTabExit = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
    fadeOut(tween(TAB_FADE_MS, easing = Motion.easing), 0f)
}
