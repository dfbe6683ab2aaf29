/*
 * Builds the app's top-level shell by reading the current route from the navigation back stack and
 * hiding all tab chrome while the player route is shown. Narrow windows get a bottom bar and
 * windows of 720dp or more get a side rail, and both feed one debounced tab handler that calls
 * navigateTab. AppNavHost maps each route to its screen, using tab transitions by default and
 * quick fades for detail. The safeNavigate and safePopBackStack extensions guard against
 * re-entering the current route and against popping to an empty stack.
 */
package com.demo.animeplayer.ui.nav

import android.widget.Toast
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.demo.animeplayer.ui.components.Motion
import com.demo.animeplayer.ui.detail.DetailScreen
import com.demo.animeplayer.ui.mine.MineScreen

/**
 * Tab taps that arrive within this many milliseconds of the last accepted tab navigation are
 * dropped.
 */
private const val NAV_DEBOUNCE_MS = 350L
/**
 * The available width is compared against this to choose between the bottom bar and the side rail.
 */
private val WideWidthThreshold = 720.dp

/**
 * Recomputed through Motion.ms on every read rather than stored once.
 */
val TAB_FADE_MS: Int
    get() = Motion.ms(Motion.TAB_FADE)

@Composable
fun AppRoot() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Chrome is hidden for the whole player route, so neither the bottom bar nor the rail appears
    // there.
    val isPlayer = currentRoute == Routes.PLAYER
    val showChrome = !isPlayer
    val ctx = LocalContext.current

    // exitPrompt shows whatever text the handler passes as a short toast, using the current
    // composition's context.
    KazumiBackHandler(
        navController = navController,
        currentRoute = currentRoute,
        exitPrompt = { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() },
    )

    // The timestamp is remembered so it survives recomposition, and it starts at 0 so the first
    // tap always passes. For example, with a tap accepted at 1000 ms, a tap at 1200 ms is ignored
    // because 200 < 350, while a tap at 1400 ms is accepted.
    val lastNavTime = remember { mutableLongStateOf(0L) }
    val onTabClick = { tab: AppTab ->
        val now = System.currentTimeMillis()
        if (now - lastNavTime.longValue >= NAV_DEBOUNCE_MS) {
            // The time is stored only on accepted taps, so ignored taps do not extend the window.
            lastNavTime.longValue = now
            navigateTab(navController, tab)
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // For example, a width of 800dp selects the rail and a width of 400dp selects the bottom
        // bar.
        val isWide = maxWidth >= WideWidthThreshold
        val bg = MaterialTheme.colorScheme.background
        Scaffold(
            containerColor = bg,
            bottomBar = {
                if (showChrome && !isWide) {
                    BottomTabs(currentRoute = currentRoute, onTabClick = onTabClick)
                }
            },
        ) { innerPadding ->
            Row(modifier = Modifier.fillMaxSize()) {
                // The rail comes first in the Row, and the nav host fills the remaining width
                // through weight(1f).
                if (showChrome && isWide) {
                    SideRail(currentRoute = currentRoute, onTabClick = onTabClick)
                }
                // innerPadding carries the Scaffold's bottom-bar inset, so content is not drawn
                // under the bar.
                AppNavHost(
                    navController = navController,
                    modifier = Modifier
                        .padding(innerPadding)
                        .weight(1f)
                        .fillMaxHeight(),
                )
            }
        }
    }
}

@Composable
private fun BottomTabs(
    currentRoute: String?,
    onTabClick: (AppTab) -> Unit,
) {
    NavigationBar {
        // A tab is highlighted only when the current route equals its route and is not in
        // Routes.stacked, so while a stacked route is on top no tab is highlighted.
        AppTab.entries.forEach { tab ->
            val selected = currentRoute != null &&
                currentRoute !in Routes.stacked &&
                currentRoute == tab.route
            // Keyed on the callback and the tab, so the item receives the same click lambda until
            // either one changes.
            val onClick = remember(onTabClick, tab) { { onTabClick(tab) } }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { TabIcon(selected, tab) },
                label = { TabLabel(tab) },
                alwaysShowLabel = true,
            )
        }
    }
}

@Composable
private fun SideRail(
    currentRoute: String?,
    onTabClick: (AppTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    NavigationRail(modifier = modifier) {
        // This fixed title sits above the rail items.
        Text(
            text = "Anime",
            modifier = Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        AppTab.entries.forEach { tab ->
            val selected = currentRoute != null &&
                currentRoute !in Routes.stacked &&
                currentRoute == tab.route
            val onClick = remember(onTabClick, tab) { { onTabClick(tab) } }
            NavigationRailItem(
                selected = selected,
                onClick = onClick,
                icon = { TabIcon(selected, tab) },
                label = { TabLabel(tab) },
                alwaysShowLabel = true,
            )
        }
    }
}

@Composable
private fun TabIcon(selected: Boolean, tab: AppTab) {
    // The tab label doubles as the accessibility description, and the tint follows the selection
    // state.
    Icon(
        tab.icon,
        contentDescription = tab.label,
        tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun TabLabel(tab: AppTab) {
    Text(tab.label, style = MaterialTheme.typography.labelMedium)
}

/**
 * Everything above the start destination is popped without saving state, so the stack holds the
 * start destination plus the chosen tab, and launchSingleTop prevents a second copy when the
 * current tab is tapped again.
 */
private fun navigateTab(navController: NavHostController, tab: AppTab) {
    navController.navigate(tab.route) {
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = false
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * 安全 navigate：避免重复导航。
 *
 * 规则：
 * 1. 目标 route 已是 currentDestination → 跳过（防重入）。
 * 2. 目标 route 已在 back stack 中 → popUpTo(route) 清到它之上，避免重复实例。
 * 3. 其他情况 → 正常 navigate + launchSingleTop。
 */
internal fun NavHostController.safeNavigate(route: String) {
    // Navigating to the route that is already current does nothing.
    if (currentDestination?.route == route) return
    // 判断目标 route 是否已在返回栈中（node 存在 且 back stack 有条目）
    val inStack = runCatching {
        graph.findNode(route) != null &&
            currentBackStack.value.any { it.destination.route == route }
    }.getOrDefault(false)
    navigate(route) {
        launchSingleTop = true
        if (inStack) {
            // 目标已在栈中：清到它上面，不重建已有实例
            popUpTo(route) { saveState = false }
        }
    }
}

/** 安全 popBackStack：空栈时回到 Home。 */
internal fun NavHostController.safePopBackStack(): Boolean {
    // popBackStack returns false when nothing was popped. In that case the stack is reset to Home,
    // so this function returns true on both paths.
    val popped = popBackStack()
    if (!popped) {
        // 防止空栈：回退到 Home
        navigate(AppTab.Home.route) {
            popUpTo(graph.findStartDestination().id) { saveState = false }
            launchSingleTop = true
        }
        return true
    }
    return popped
}

@Composable
private fun AppNavHost(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    // Forward moves use the tab enter and exit transitions, while back moves use the Alt variants.
    NavHost(
        navController = navController,
        startDestination = AppTab.Home.route,
        modifier = modifier,
        enterTransition = AppNavHostTabEnter,
        exitTransition = AppNavHostTabExit,
        popEnterTransition = AppNavHostTabEnterAlt,
        popExitTransition = AppNavHostTabExitAlt,
    ) {
        // Each factory receives the controller, and its result is invoked with the animated
        // content scope and the back-stack entry.
        composable(AppTab.Home.route) { AppNavHostHome(navController)(this, it) }
        composable(AppTab.Category.route) { AppNavHostCategory(navController)(this, it) }
        composable(AppTab.Search.route) { AppNavHostSearch(navController)(this, it) }
        // The detail route overrides the default tab transitions with quick fades.
        composable(
            Routes.DETAIL,
            enterTransition = AppNavHostQuickFadeIn,
            exitTransition = AppNavHostQuickFadeOut,
            popEnterTransition = AppNavHostQuickFadeInAlt,
            popExitTransition = AppNavHostQuickFadeOutAlt,
        ) {
            // Play goes through safeNavigate, so tapping Play again while the player is already
            // current does nothing.
            DetailScreen(
                onBack = AppNavHostPopBack(navController),
                onPlay = { navController.safeNavigate(Routes.PLAYER) },
            )
        }
        composable(AppTab.Mine.route) { MineScreen(navController) }
        // This is the route on which AppRoot hides the bottom bar and the rail.
        composable(Routes.PLAYER) { AppNavHostPlayer(navController)(this, it) }
    }
}
