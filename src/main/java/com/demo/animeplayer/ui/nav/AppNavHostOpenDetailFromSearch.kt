/*
 * Opens detail from search results, with the same steps as the home and category variants.
 */
package com.demo.animeplayer.ui.nav

import androidx.navigation.NavHostController

import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.repo.DetailSession

internal class AppNavHostOpenDetailFromSearch(private val navController: NavHostController) : (AnimeBrief) -> Unit {
    override fun invoke(brief: AnimeBrief) {
        // The brief is stored before navigating, so the session already holds it when the
        // navigation call runs.
        DetailSession.open(brief)
        navController.safeNavigate(Routes.DETAIL)
    }
}
