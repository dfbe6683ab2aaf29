/*
 * Supplies the home destination's content by rendering HomeScreen with a detail callback bound to
 * the shared NavHostController; the transition scope and back-stack entry go unused.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.demo.animeplayer.ui.home.HomeScreen

internal class AppNavHostHome(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Picking a brief here stores it in DetailSession and then navigates to the detail route.
        HomeScreen(onOpenDetail = AppNavHostOpenDetailFromHome(navController))
    }
}
