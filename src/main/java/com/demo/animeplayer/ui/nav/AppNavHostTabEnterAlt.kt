/*
 * Tab fade-in matching AppNavHostTabEnter: alpha climbs from 0f over TAB_FADE_MS with
 * Motion.easing, with no horizontal slide.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.demo.animeplayer.ui.components.Motion

internal val AppNavHostTabEnterAlt = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
    fadeIn(tween(TAB_FADE_MS, easing = Motion.easing), 0f)
}
