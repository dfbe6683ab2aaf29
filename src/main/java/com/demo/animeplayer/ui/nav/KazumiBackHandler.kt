/*
 * Handles the system back press using the route the caller passes in. One remembered timestamp is
 * shared across presses for the double-press exit, and every branch except the first home press
 * resets it to zero.
 */
package com.demo.animeplayer.ui.nav

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController

/**
 * Kazumi 返回键处理：
 * 1. 栈内页（详情/播放）→ 弹栈
 * 2. 非首页 tab → 回到首页
 * 3. 首页双击返回 → 退出应用
 */
private const val EXIT_WINDOW_MS = 2000L

@Composable
fun KazumiBackHandler(
    navController: NavHostController,
    currentRoute: String?,
    exitPrompt: (String) -> Unit,
) {
    val context = LocalContext.current
    // Zero means no exit prompt is pending.
    var lastExitPromptAt by remember { mutableLongStateOf(0L) }

    BackHandler {
        // 栈内页直接弹栈
        if (currentRoute != null && currentRoute in Routes.stacked) {
            // If nothing can be popped, control falls through to the tab checks.
            if (navController.popBackStack()) {
                lastExitPromptAt = 0L
                return@BackHandler
            }
        }

        // 非首页 tab → 回到首页
        val isHome = currentRoute == AppTab.Home.route
        if (!isHome) {
            navController.navigate(AppTab.Home.route) {
                // Keeps the start destination, and launchSingleTop avoids adding a second home
                // entry.
                popUpTo(navController.graph.startDestinationId) { inclusive = false }
                launchSingleTop = true
            }
            lastExitPromptAt = 0L
            return@BackHandler
        }

        // 首页双击退出
        val now = System.currentTimeMillis()
        // Example: a prompt at 10000 ms and a press at 11500 gives 1500 ≤ 2000, so the activity
        // finishes. A press at 12500 starts a new prompt instead.
        val isSecondPress = lastExitPromptAt != 0L && (now - lastExitPromptAt) <= EXIT_WINDOW_MS
        if (isSecondPress) {
            lastExitPromptAt = 0L
            (context as? Activity)?.finish()
        } else {
            lastExitPromptAt = now
            exitPrompt("再按一次退出应用")
        }
    }
}
