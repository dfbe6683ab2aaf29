/*
 * Back callback that hands popping to the controller's safePopBackStack extension.
 */
package com.demo.animeplayer.ui.nav

import androidx.navigation.NavHostController

internal class AppNavHostPopBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.safePopBackStack()
    }
}
