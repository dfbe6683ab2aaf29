/*
 * Opens an anime's detail from the category screen: the brief goes into DetailSession, then the
 * controller navigates to Routes.DETAIL.
 */
package com.demo.animeplayer.ui.nav

import androidx.navigation.NavHostController

import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.repo.DetailSession

internal class AppNavHostOpenDetailFromCategory(private val navController: NavHostController) : (AnimeBrief) -> Unit {
    override fun invoke(brief: AnimeBrief) {
        DetailSession.open(brief)
        navController.safeNavigate(Routes.DETAIL)
    }
}
