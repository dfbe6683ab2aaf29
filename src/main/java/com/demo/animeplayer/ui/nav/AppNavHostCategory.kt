/*
 * Supplies the category destination's content. It ignores the transition scope and back-stack
 * entry, and wires CategoryScreen's detail callback to the shared NavHostController.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.demo.animeplayer.ui.category.CategoryScreen

internal class AppNavHostCategory(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each composition builds a new callback, bound to the same controller.
        CategoryScreen(onOpenDetail = AppNavHostOpenDetailFromCategory(navController))
    }
}
