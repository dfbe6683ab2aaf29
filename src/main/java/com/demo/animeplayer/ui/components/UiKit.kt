/*
 * Provides shared Compose building blocks for the anime player screens: one-shot entrance
 * animations, skeleton placeholders, cover images and cards, empty and error states, and small
 * animated modifiers and widgets. Entrance checks EntranceRegistry so that a block with an itemKey
 * animates only on its first appearance, and it records the key once the animation settles. On
 * click, AnimeCard records its cover's window bounds with CoverTransition.begin before calling
 * onClick. When it composes for a detailUrl, it asks CoverTransition.consumeReturn for an origin
 * and flies the cover back from that rectangle. Several pieces read Motion.animationsEnabled and
 * use fixed values when it is false.
 */
package com.demo.animeplayer.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.demo.animeplayer.data.model.AnimeBrief
import kotlinx.coroutines.flow.first

/**
 * RoundedCornerShape reads an Int argument as a percentage of the shape's smaller side, not as dp,
 * so a cover 100 px wide gets corners of about 12 px.
 */
private const val ImageCornerRadius = 12

/** 入场错峰：每 8 项一个循环。 */
fun entranceDelay(index: Int): Int = (index % 8) * Motion.ENTER_STAGGER

/**
 * 入场动画：每个块只播放一次，已播过的（见 [EntranceRegistry]）再次出现时直接显示。
 */
@Composable
fun Entrance(
    index: Int,
    modifier: Modifier = Modifier,
    itemKey: Any? = null,
    content: @Composable () -> Unit,
) {
    // A null itemKey skips the registry entirely, so the block is never marked and animates again
    // each time it enters composition.
    val key = itemKey?.toString()
    val alreadyAnimated = key != null && EntranceRegistry.contains(key)
    // Starting at 1 for a key that is already registered means the first frame is fully visible,
    // with no flash at alpha 0.
    val progress = remember(key) { Animatable(if (alreadyAnimated) 1f else 0f) }
    // Keyed on the string key, so a new itemKey creates a fresh Animatable and restarts this
    // effect.
    LaunchedEffect(key) {
        // Blocks that start at 1 return here without marking again.
        if (progress.value >= 1f) return@LaunchedEffect
        if (Motion.animationsEnabled) {
            // The delay comes from entranceDelay, so index 10 gives 10 % 8 = 2, that is 2 ×
            // Motion.ENTER_STAGGER before Motion.ms is applied, and index 8 starts with no
            // stagger.
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = Motion.ms(Motion.ENTER),
                    delayMillis = Motion.ms(entranceDelay(index)),
                    easing = Motion.entrance,
                ),
            )
        } else {
            // Snapping ensures content is never left invisible when animations are off.
            progress.snapTo(1f)
        }
        // If the block leaves composition mid-animation, the coroutine is cancelled inside
        // animateTo and this line is never reached, so the block animates again on its next
        // appearance.
        if (key != null) EntranceRegistry.mark(key) // 落定后记账，再出现时直接显示
    }
    Box(
        modifier.graphicsLayer {
            // Reading progress inside the graphicsLayer block makes each frame update only the
            // layer, without recomposing content.
            val p = progress.value
            alpha = p
            // At p = 0 the block is transparent, 24 px lower and scaled to 0.96. At p = 0.5 it is
            // at half alpha, 12 px lower and scaled to 0.98.
            translationY = (1f - p) * 24f            // 向上漂移，不做弹跳
            val s = 0.96f + 0.04f * p
            scaleX = s
            scaleY = s
        },
    ) { content() }
}

/**
 * The two dim ends and the opaque middle form a band. With no start or end given, the gradient
 * runs diagonally across the drawn area. The brush is rebuilt only when the theme's surfaceVariant
 * changes.
 */
@Composable
fun rememberSkeletonBrush(): Brush {
    val base = MaterialTheme.colorScheme.surfaceVariant
    return remember(base) {
        Brush.linearGradient(
            colors = listOf(
                base.copy(alpha = 0.55f),
                base.copy(alpha = 1f),
                base.copy(alpha = 0.55f),
            ),
        )
    }
}

/** 骨架占位的透明度呼吸；关闭动画时固定为半透明。 */
@Composable
fun Modifier.skeletonPulse(): Modifier {
    // No infinite transition is created on this path, so nothing keeps ticking.
    if (!Motion.animationsEnabled) return this.graphicsLayer { alpha = 0.65f }
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Reverse mode makes alpha run 0.35 → 0.95 → 0.35, each leg lasting Motion.ms(Motion.SHIMMER).
    val alpha = transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(
            animation = tween(Motion.ms(Motion.SHIMMER), easing = Motion.easing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeletonAlpha",
    )
    return this.graphicsLayer { this.alpha = alpha.value }
}

// ---------- 动画图片块 ----------
@Composable
fun AnimeImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    crossfadeMs: Int = 0,
) {
    // 灰底先铺，图片未加载时显示占位色。
    val placeholderColor = MaterialTheme.colorScheme.surfaceVariant
    // The background paints first, so a null or blank url shows only the placeholder color and no
    // image request is made.
    Box(modifier.background(placeholderColor), contentAlignment = Alignment.Center) {
        if (!url.isNullOrBlank()) {
            // Placeholder and error both use the background color, so a loading or failed image
            // looks the same as having no url.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(url)
                    .crossfade(crossfadeMs)
                    .build(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                placeholder = ColorPainter(placeholderColor),
                error = ColorPainter(placeholderColor),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

// ---------- 动画卡片组件 ----------
@Composable
fun AnimeCard(brief: AnimeBrief, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The same source is passed to both Card and pressScale, so pressing the card drives the
    // scale.
    val interaction = remember { MutableInteractionSource() }
    // 返程飞动进度：从详情页返回时由 0 动画到 1，封面从详情封面位置飞回卡片。
    val returnProgress = remember { Animatable(1f) }
    val detailUrl = brief.detailUrl
    // Computed only on first composition or when detailUrl changes, so recompositions do not call
    // consumeReturn again. A non-null result is the rectangle the cover flies back from.
    val incomingReturn = remember(detailUrl) {
        CoverTransition.consumeReturn(brief.detailUrl)
    }
    // These are state, so the graphicsLayer block picks up new layout values. selfCoords below is
    // a plain array, read only at click time, so writing it triggers nothing.
    var selfOff by remember { mutableStateOf(Offset.Zero) }
    var selfSize by remember { mutableStateOf(IntSize.Zero) }
    // 最近一次布局坐标，点击时用来计算封面起点。
    val selfCoords = remember { arrayOf<LayoutCoordinates?>(null) }
    // Until a size arrives, returnProgress stays at 1 and the cover draws in place. The flight
    // then snaps to the origin and eases back over Motion.SLOW.
    LaunchedEffect(incomingReturn) {
        // The flight waits for the first layout to record a size, as the effect may start before it.
        if (incomingReturn != null) {
            snapshotFlow { selfSize }.first { it.width > 0 && it.height > 0 }
            returnProgress.snapTo(0f)
            returnProgress.animateTo(1f, tween(Motion.ms(Motion.SLOW), 0, Motion.entrance))
        }
    }
    Card(
        onClick = {
            val c = selfCoords[0]
            if (c != null) {
                // boundsInWindow is clipped by ancestors, so a card that is partly scrolled away
                // reports only its visible part, and a fully hidden one reports zero size and
                // records no origin.
                val bounds = c.boundsInWindow()
                if (bounds.width > 0f && bounds.height > 0f) {
                    // The origin is recorded before onClick, so it is already stored when the
                    // caller reacts to the click.
                    CoverTransition.begin(
                        brief.detailUrl,
                        CoverOrigin(
                            bounds.left, bounds.top, bounds.width, bounds.height,
                        ),
                    )
                }
            }
            onClick()
        },
        modifier = modifier.pressScale(0.97f, interaction),
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        interactionSource = interaction,
    ) {
        Column {
            // The 0.65 width-to-height ratio makes a cover 130 px wide 200 px tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.65f)
                    .onGloballyPositioned {
                        // Runs after every placement, keeping the click bounds and flight target
                        // current while the list scrolls.
                        selfCoords[0] = it
                        selfSize = it.size
                        selfOff = it.positionInWindow()
                    }
                    .graphicsLayer {
                        val origin = incomingReturn
                        val p = returnProgress.value
                        // The size check prevents division by zero, and p < 1 limits the transform
                        // to the flight itself.
                        if (origin != null && p < 1f && selfSize.width > 0 && selfSize.height > 0) {
                            // Anchoring at the top-left corner lets scale and translation together
                            // map the card's corner onto the origin's corner.
                            transformOrigin = TransformOrigin(0f, 0f)
                            // For example, an origin 300 wide over a card 150 wide starts at scale
                            // 2 and shrinks to 1. With origin.left 40 and the card at x 200,
                            // translationX runs from -160 to 0.
                            scaleX = lerpF(origin.width / selfSize.width, 1f, p)
                            scaleY = lerpF(origin.height / selfSize.height, 1f, p)
                            translationX = lerpF(origin.left - selfOff.x, 0f, p)
                            translationY = lerpF(origin.top - selfOff.y, 0f, p)
                        }
                    }
                    .clip(RoundedCornerShape(ImageCornerRadius)),
            ) {
                AnimeImage(brief.coverUrl, Modifier.fillMaxSize(), brief.title)
                // A blank badge is treated as no badge.
                val badge = brief.badge?.takeIf { it.isNotBlank() }
                if (badge != null) {
                    Text(
                        text = badge,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(6.dp)
                            .background(Color.Black.copy(alpha = 0.6f), shape = RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
            // minLines = 2 keeps every title two lines tall, so cards in a row line up whatever
            // their title length.
            Text(
                text = brief.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 5.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                minLines = 2,
            )
        }
    }
}

/**
 * For example, a = 2, b = 1 and t = 0.25 gives 1.75.
 */
private fun lerpF(a: Float, b: Float, t: Float) = a + (b - a) * t

// ---------- 空 / 错误状态 ----------
@Composable
fun EmptyView(message: String, hint: String? = null, modifier: Modifier = Modifier) {
    // The hint row, including its spacer, appears only for a non-blank hint.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Default.Info, contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            text = message,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        if (!hint.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = hint,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

@Composable
fun ErrorView(message: String, canRetry: Boolean, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The retry button and its spacer appear only when canRetry is true; otherwise onRetry is
    // never wired up.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.Warning, contentDescription = null,
            modifier = Modifier.size(52.dp), tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(14.dp))
        Text(text = message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        if (canRetry) {
            Spacer(Modifier.height(18.dp))
            OutlinedButton(onClick = onRetry) { Text("重试") }
        }
    }
}

// ---------- 系统风格组件 ----------

/**
 * 发光脉冲：在内容外围绘制随强度振荡的多层描边。
 * active 为 false 或关闭动画时原样返回。
 */
@Composable
fun Modifier.glowPulse(
    active: Boolean,
    color: Color = MaterialTheme.colorScheme.primary,
    cornerRadius: Dp = 10.dp,
    maxBlur: Dp = 14.dp,
    layers: Int = 2,
): Modifier {
    // When inactive, no transition is created and the modifier chain is returned unchanged.
    if (!active || !Motion.animationsEnabled) return this
    val transition = rememberInfiniteTransition(label = "glow")
    val phase by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(Motion.ms(Motion.PULSE), 0, Motion.easing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glowIntensity",
    )
    return this.drawWithContent {
        drawContent() // 先画内容，描边画在外围
        val r = cornerRadius.toPx()
        // With maxBlur 14.dp and layers 2, phase 1 gives insets of 7 and 14 dp at alphas 0.16 and
        // 0.08. Phase 0.25 gives 1.75 and 3.5 dp at 0.04 and 0.02. layers ≤ 0 draws nothing.
        val spread = maxBlur.toPx() * phase
        for (i in 0 until layers) {
            val inset = (i + 1) * spread / layers
            // Each stroke is as wide as its inset and is centered on a rectangle pushed out by
            // that inset, so it reaches from the content edge outward. coerceAtLeast keeps at
            // least a 1 px line.
            drawRoundRect(
                color = color.copy(alpha = 0.16f * phase * (1f - i.toFloat() / layers)),
                topLeft = Offset(-inset, -inset),
                size = Size(size.width + inset * 2, size.height + inset * 2),
                cornerRadius = CornerRadius(r + inset),
                style = Stroke(width = inset.coerceAtLeast(1f)),
            )
        }
    }
}

/** 数值变化时以上下翻动的方式切换文本。 */
@Composable
fun FlipCounterText(
    value: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelMedium,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // AnimatedContent animates only when value changes. The new text rises from one full height
    // below while the old text leaves upward, both fading.
    AnimatedContent(
        targetState = value,
        modifier = modifier,
        transitionSpec = {
            (slideInVertically { it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut())
        },
        label = "flipCounter",
    ) { text ->
        Text(text = text, style = style, color = color, maxLines = 1)
    }
}

/** 按下时缩放到 pressedScale，松开后恢复。 */
@Composable
fun Modifier.pressScale(
    pressedScale: Float = 0.97f,
    interaction: MutableInteractionSource,
): Modifier {
    // The scale eases over Motion.PRESS toward pressedScale while the source reports a press, then
    // back to 1.
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = tween(Motion.ms(Motion.PRESS), 0, Motion.easing),
        label = "cardPressScale",
    )
    return this.graphicsLayer { scaleX = scale; scaleY = scale }
}

/** 可选中的胶囊：按下时缩小，选中时略微放大。 */
@Composable
fun SelectableChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Pressed takes priority over selected, so a selected chip still dips to 0.94 under a finger.
    // The very stiff spring settles almost at once.
    val scale by animateFloatAsState(
        targetValue = when { pressed -> 0.94f; selected -> 1.03f; else -> 1f },
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 10_000f),
        label = "chipScale",
    )
    val container = if (selected) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.surfaceVariant
    Surface(
        onClick = onClick,
        modifier = modifier.height(40.dp).graphicsLayer { scaleX = scale; scaleY = scale },
        shape = RoundedCornerShape(8.dp),
        color = container,
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 14.dp)) {
            content()
        }
    }
}
