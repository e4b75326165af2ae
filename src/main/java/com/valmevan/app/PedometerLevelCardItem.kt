/*
 * Builds the level card item for a lazy list. It turns the user level's XP into a progress
 * fraction and animates that fraction. It then hands the fraction, the level colour, month steps
 * and streak to PedometerLevelCard inside a white, rounded, elevated card.
 */
package com.valmevan.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * When nextLevelXp is Int.MAX_VALUE the bar shows full; otherwise it is currentXp / nextLevelXp
 * clamped to 0..1, e.g. 300 of 1200 gives 0.25.
 */
internal fun pedometerLevelCardItem(
    userLevel: State<PedometerViewModel.UserLevel>,
    monthSteps: State<Int>,
    streak: State<Int>
): @Composable LazyItemScope.() -> Unit = {
    val levelColor = Color(userLevel.value.color)
    val levelXpPercent = if (userLevel.value.nextLevelXp == Int.MAX_VALUE) 1f else (userLevel.value.currentXp.toFloat() / userLevel.value.nextLevelXp).coerceIn(0f, 1f)
    val animatedXp by animateFloatAsState(
        targetValue = levelXpPercent,
        animationSpec = tween(1200, easing = FastOutSlowInEasing),
        label = "xp"
    )
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(12.dp)
    ) {
        // animatedXp eases to each new fraction over 1200 ms rather than jumping.
        PedometerLevelCard(userLevel.value, levelColor, animatedXp, monthSteps.value, streak.value)
    }
}
