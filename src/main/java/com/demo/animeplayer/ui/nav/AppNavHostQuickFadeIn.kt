package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry

import com.demo.animeplayer.ui.components.Motion

/** 单页面路由用时长为 Motion.ms(Motion.PAGE_FADE) 的轻淡入淡出。 */
internal val AppNavHostQuickFadeIn = { _: AnimatedContentTransitionScope<NavBackStackEntry> ->
    fadeIn(tween(Motion.ms(Motion.PAGE_FADE), easing = Motion.easing), 0f)
}
