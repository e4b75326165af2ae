/*
 * Builds the draw lambda for a circular progress ring: an optional rotating glow, a grey track,
 * milestone dots and a gradient arc, painted in that order so each layer covers the one before.
 * Progress and milestones are fractions of a full turn, measured clockwise from the top.
 */
package com.valmevan.app

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Taking minDimension minus the stroke keeps the stroke's outer edge on the shorter side: a 300 px
 * square with a 60 px stroke gives radius 120 and outer edge 150.
 */
internal fun ringDrawScope(
    isGoalReached: Boolean,
    milestones: List<Float>,
    progress: Float,
    ringColors: List<Color>,
    rotationAnim: State<Float>,
    glowAlpha: State<Float>
): DrawScope.() -> Unit = {
    val strokeWidth = 26.dp.toPx()
    val diameter = size.minDimension - strokeWidth
    val radius = diameter / 2
    val center = Offset(size.width / 2, size.height / 2)

    // Rotating glow when the goal is reached
    if (isGoalReached) {
        // Glow alpha is 0.35 times glowAlpha, e.g. 0.5 gives 0.175.
        rotate(rotationAnim.value, pivot = center) {
            drawCircle(
                brush = Brush.sweepGradient(
                    colors = listOf(
                        Color(0xFFFBBF24).copy(alpha = 0.35f * glowAlpha.value),
                        Color.Transparent
                    ),
                    center = center
                ),
                radius = radius + strokeWidth,
                center = center
            )
        }
    }

    // Background track
    drawCircle(
        color = Color(0xFFE5E7EB),
        radius = radius,
        center = center,
        style = Stroke(width = strokeWidth)
    )

    // Milestone markers on the track
    milestones.forEach { m ->
        val angle = Math.toRadians((360f * m - 90f).toDouble())
        // The angle 360·m−90 puts m = 0 at the top and, with y pointing down, m = 0.25 at the
        // right, matching the arc's clockwise sweep.
        val markerX = center.x + (cos(angle).toFloat() * radius)
        val markerY = center.y + (sin(angle).toFloat() * radius)

        // A marker at exactly the progress value already counts as reached.
        val isReached = progress >= m
        drawCircle(
            color = if (isReached) Color(0xFF1F2937) else Color(0xFFD1D5DB),
            radius = 6.dp.toPx(),
            center = Offset(markerX, markerY)
        )
    }

    // Sweep gradient stroke
    if (progress > 0f) {
        // Bounds match the track circle, so the arc lies on it, sweeping 360·progress degrees from
        // the top; 0.5 covers the right half.
        drawArc(
            brush = Brush.sweepGradient(ringColors, center),
            startAngle = -90f,
            sweepAngle = 360f * progress,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2, radius * 2),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )
    }
}
