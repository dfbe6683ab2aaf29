/*
 * Supplies the search destination's content by rendering SearchScreen, whose detail callback
 * stores the chosen brief and navigates to the detail route through the shared controller.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.demo.animeplayer.ui.search.SearchScreen

internal class AppNavHostSearch(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        SearchScreen(onOpenDetail = AppNavHostOpenDetailFromSearch(navController))
    }
}
