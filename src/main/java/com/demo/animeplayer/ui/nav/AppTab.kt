/*
 * Defines the four bottom-navigation tabs, each pairing a route string with a display label and a
 * filled Material icon.
 */
package com.demo.animeplayer.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppTab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Home's route is the one the back handler compares against to decide whether a press may
     * exit.
     */
    Home("home", "首页", Icons.Filled.Home),
    Category("category", "分类", Icons.Filled.List),
    Search("search", "搜索", Icons.Filled.Search),
    Mine("mine", "我的", Icons.Filled.Person),
}
