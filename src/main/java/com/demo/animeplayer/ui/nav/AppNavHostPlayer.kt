/*
 * Supplies the player destination's content by rendering PlayerScreen with a back callback that
 * pops the shared controller's back stack; the scope and entry go unused.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.demo.animeplayer.ui.player.PlayerScreen

internal class AppNavHostPlayer(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        PlayerScreen(onBack = AppNavHostPopBack(navController))
    }
}
