/*
 * Builds the same fade-out as AppNavHostQuickFadeOut, taking content to alpha 0f over
 * Motion.ms(Motion.PAGE_FADE) with Motion.easing, for any route pair.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.demo.animeplayer.ui.components.Motion

internal val AppNavHostQuickFadeOutAlt = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
    fadeOut(tween(Motion.ms(Motion.PAGE_FADE), easing = Motion.easing), 0f)
}
