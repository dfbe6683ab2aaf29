/*
 * Route names for non-tab pages, checked by the back handler.
 */
package com.demo.animeplayer.ui.nav

/** 路由常量 */
object Routes {
    const val DETAIL = "detail"
    const val PLAYER = "player"

    /** 属于栈内页的路由（返回键优先弹栈） */
    val stacked = setOf(DETAIL, PLAYER)
}
