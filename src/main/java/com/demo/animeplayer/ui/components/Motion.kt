package com.demo.animeplayer.ui.components

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import kotlin.math.roundToInt

/**
 * Shared motion durations and easings.
 *
 * Durations are honoured at their base value by default. They are scaled down only when the
 * system animator duration scale is below 1 — see [init] — through the [ms] hook below.
 */
object Motion {
    /** Quick state changes such as press feedback. */
    const val PRESS = 110
    const val QUICK = 180

    /** Standard surface transitions. */
    const val NORMAL = 280

    /** Larger spatial transitions. */
    const val SLOW = 380

    /** One-shot longer moments. */
    const val BURST = 520

    /** Looping indeterminate cue. */
    const val SHIMMER = 900

    /** Gentle repeating emphasis. */
    const val PULSE = 1600

    /** Initial content reveal and page/card entrances. */
    const val ENTER = 380

    /** Short delay between staggered list/grid cards. */
    const val ENTER_STAGGER = 32

    /** Delay between adjacent cards inside a large result grid. */
    const val ENTER_STAGGER_GROUP = 8

    const val TAB_FADE = 70

    const val PAGE_FADE = 90

    /** Full-screen state cross-fades: fade in, fade out faster. */
    const val STATE_FADE_IN = 240
    const val STATE_FADE_OUT = 160

    /** Emphasized easing — fast start, graceful settle. */
    val entrance: CubicBezierEasing = CubicBezierEasing(0.16f, 1.0f, 0.3f, 1.0f)

    /** Static fallback easing for state cross-fades. */
    val easing: Easing = FastOutSlowInEasing

    /**
     * init writes this value and composition or draw code reads it. Volatile makes the write
     * visible to those readers.
     */
    @Volatile
    private var durationScale: Float = 1.0f

    /** Reads the system animator duration scale, falling back to 1 on failure. */
    fun init(context: Context) {
        // Any failure leaves scale 1, which means full base durations.
        durationScale = runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrElse { 1f }
    }

    fun ms(base: Int): Int = scaleDuration(base, durationScale)

    internal fun scaleDuration(base: Int, scale: Float): Int {
        // Scales of 1 or above never lengthen durations. For example, NORMAL at scale 0.5 becomes
        // 140 ms, and at scale 0 it becomes 0.
        if (scale >= 1f) return base
        // A negative scale clamps to 0 instead of giving a negative duration.
        return (base * scale).roundToInt().coerceAtLeast(0)
    }

    /** When false, components with a continuous decorative motion should render their resting state. */
    val animationsEnabled: Boolean
        get() = durationScale > 0f
}
