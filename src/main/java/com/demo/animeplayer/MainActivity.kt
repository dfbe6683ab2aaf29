/*
 * Starts app preloading, then composes a root that stacks a full-screen splash over the app
 * content and gates two dialogs on top of it. Three effects each run once per composition. One
 * silently checks for updates and stores any offer in AppUpdater.autoPrompt. One waits until
 * AGREEMENT_DELAY_MS after AppPreloader.startedAt, then shows the agreement dialog. One hides the
 * splash once preloading reaches Done, subject to a minimum and maximum display time. The update
 * offer appears only after the splash is gone and the agreement is accepted.
 */
package com.demo.animeplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.demo.animeplayer.core.AppPreloader
import com.demo.animeplayer.core.PreloadState
import com.demo.animeplayer.core.update.AppUpdater
import com.demo.animeplayer.data.repo.AppPrefs
import com.demo.animeplayer.ui.agreement.UserAgreementDialog
import com.demo.animeplayer.ui.components.MorphingLoader
import com.demo.animeplayer.ui.mine.UpdateOfferDialog
import com.demo.animeplayer.ui.nav.AppRoot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** 入口 Activity：启动预加载并挂上应用根。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the effects that read startedAt and state run after
        // preloading has begun.
        AppPreloader.start(this)
        setContent { MaterialTheme { AnimeAppRoot() } }
    }
}

/** 协议弹窗自预加载开始（[AppPreloader.startedAt]）起，至少经过此时长（ms）再出现。 */
private const val AGREEMENT_DELAY_MS = 3000L

/**
 * 应用根。
 *
 * 首次进入的协议弹窗在预加载开始（[AppPreloader.startedAt]）约 3s 后再出现：
 * 让用户先看到全屏加载动画。
 */
@Composable
fun AnimeAppRoot() {
    // Read once and remembered, so the saved flag is not re-queried on recomposition; agreed
    // starts true for returning users.
    val firstRun = remember { !AppPrefs.isUserAgreed() }
    var agreed by remember { mutableStateOf(!firstRun) }
    var showAgreement by remember { mutableStateOf(false) }  // 弹窗是否已该显示
    var splashVisible by remember { mutableStateOf(true) }   // 启动预加载动画是否仍在

    // 自动静默检查更新：有新版则写入 autoPrompt，让主页挂 UpdateOfferDialog 浮层；
    // 无更新/失败 静默忽略。
    LaunchedEffect(Unit) {
        // runCatching swallows any failure; only an Available result writes autoPrompt, and every
        // other result leaves it unchanged.
        runCatching { AppUpdater.check() }
            .onSuccess { r -> if (r is AppUpdater.CheckResult.Available) AppUpdater.autoPrompt.value = r.info }
    }

    // 未同意时，等到自预加载开始满 AGREEMENT_DELAY_MS 后弹协议
    LaunchedEffect(Unit) {
        if (agreed) return@LaunchedEffect
        val elapsed = System.currentTimeMillis() - AppPreloader.startedAt
        // Example: 1200 ms after startedAt, the effect waits 1800 ms more; past 3000 ms it shows
        // the dialog at once.
        if (elapsed < AGREEMENT_DELAY_MS) delay(AGREEMENT_DELAY_MS - elapsed)
        showAgreement = true
    }

    if (showAgreement) {
        UserAgreementDialog {
            // The agreement is persisted before the state flips, and agreed = true is what lets
            // the update offer appear.
            AppPrefs.setUserAgreed()
            agreed = true
            showAgreement = false
        }
    }

    // 启动预加载遮罩：预加载完成且满足最低展示时长后淡出。
    // 超过整体时限（[maxSplashMs]）仍未完成则直接淡出，防止挂死。
    val minSplashMs = 2600L    // 最低展示时长
    val maxSplashMs = 5000L    // 整体时限兜底
    LaunchedEffect(Unit) {
        // first suspends until a Done state is emitted; on timeout, withTimeoutOrNull yields null,
        // which becomes false.
        val completed = withTimeoutOrNull(maxSplashMs) {
            AppPreloader.state.first { it is PreloadState.Done }
            true
        } ?: false
        if (completed) {
            // 预加载正常走完：保证至少展示 minSplash（ms) 再退场，不一闪而过
            val elapsed = System.currentTimeMillis() - AppPreloader.startedAt
            // Example: Done at 1800 ms waits 800 ms more; a timed-out run skips this and hides the
            // splash immediately.
            if (elapsed < minSplashMs) delay(minSplashMs - elapsed)
        }
        splashVisible = false
    }

    // 根容器全屏铺满，底层为不透明 background；启动动画盖在其上。
    Box(modifier = Modifier.fillMaxSize()) {
        // 不透明背景
        Surface(color = MaterialTheme.colorScheme.background) { AppRoot() }
        // Declared after the Surface in the Box, so the splash draws above AppRoot until its exit
        // animation ends.
        AnimatedVisibility(
            visible = splashVisible,
            enter = fadeIn(animationSpec = tween(200)),
            // 退场：淡出叠加一个轻微的放大（≈1.05×）
            exit = fadeOut(animationSpec = tween(420, easing = FastOutSlowInEasing)) +
                scaleOut(animationSpec = tween(440, easing = FastOutSlowInEasing),
                    targetScale = 1.05f),
        ) { SplashScreen() }
        // 启动遮罩退场且已同意协议后，若自动检查到更新则叠一层 UpdateOfferDialog
        if (!splashVisible && agreed) {
            // Collected only while the condition holds; clearing autoPrompt to null on dismiss
            // removes the dialog.
            val pending by AppUpdater.autoPrompt.collectAsState()
            pending?.let { info -> UpdateOfferDialog(info) { AppUpdater.autoPrompt.value = null } }
        }
    }
}

/** 启动全屏加载动画：品牌底色上居中的标志与变形加载器。 */
@Composable
private fun SplashScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.splash_background)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.ic_splash_logo),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(72.dp),
            )
            MorphingLoader()
        }
    }
}
