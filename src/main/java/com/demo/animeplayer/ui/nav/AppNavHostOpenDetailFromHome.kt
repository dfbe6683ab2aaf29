/*
 * Opens detail from the home screen; the route string carries no data, so DetailSession is the
 * only way the chosen brief travels along.
 */
package com.demo.animeplayer.ui.nav

import androidx.navigation.NavHostController

import com.demo.animeplayer.data.model.AnimeBrief
import com.demo.animeplayer.data.repo.DetailSession

internal class AppNavHostOpenDetailFromHome(private val navController: NavHostController) : (AnimeBrief) -> Unit {
    override fun invoke(brief: AnimeBrief) {
        DetailSession.open(brief)
        navController.safeNavigate(Routes.DETAIL)
    }
}
