/*
 * Builds the same fade-in as AppNavHostQuickFadeIn: alpha rises from 0f to full over
 * Motion.ms(Motion.PAGE_FADE), whatever the source and target routes.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.demo.animeplayer.ui.components.Motion

internal val AppNavHostQuickFadeInAlt = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
    fadeIn(tween(Motion.ms(Motion.PAGE_FADE), easing = Motion.easing), 0f)
}
