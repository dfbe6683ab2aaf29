package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.demo.animeplayer.ui.components.Motion

/** Tab 之间用轻量淡入淡出，不做水平滑动。 */
internal val AppNavHostTabEnter = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
    fadeIn(tween(TAB_FADE_MS, easing = Motion.easing), 0f)
}
