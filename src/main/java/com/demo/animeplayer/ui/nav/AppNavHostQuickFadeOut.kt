package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.demo.animeplayer.ui.components.Motion

/**
 * Counterpart of AppNavHostQuickFadeIn: Motion.ms(Motion.PAGE_FADE) down to alpha 0f.
 */
internal val AppNavHostQuickFadeOut = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
    fadeOut(tween(Motion.ms(Motion.PAGE_FADE), easing = Motion.easing), 0f)
}
