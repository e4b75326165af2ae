/*
 * Renders a stateless level summary card built entirely from its parameters: a header row, a
 * progress bar and a footer line. The caller passes animatedXp already animated, so the bar only
 * shows whatever fraction it is given. levelColor tints both the level name and the bar so the two
 * match.
 */
package com.valmevan.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card with the user's level, monthly XP, streak and progress towards the next level. */
@Composable
internal fun PedometerLevelCard(
    userLevel: PedometerViewModel.UserLevel,
    levelColor: Color,
    animatedXp: Float,
    monthSteps: Int,
    streak: Int,
) {
    Card {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(userLevel.emoji, fontSize = 32.sp)
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives this column all the width left after the emoji, spacer and
                // streak, which pushes the streak text to the right edge of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(userLevel.name, color = levelColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    // levelIndex is zero-based, so index 0 is shown as Niveau 1; monthSteps is
                    // shown unchanged as the XP figure.
                    Text(
                        "Niveau ${userLevel.levelIndex + 1} · $monthSteps XP ce mois",
                        color = Color(0xFF6B7280), fontSize = 12.sp
                    )
                }
                Text("🔥 $streak", color = Color(0xFFF59E0B), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(10.dp))

            Box(contentAlignment = Alignment.TopStart) {
                // progress is a fraction where 1f fills the whole 8 dp track.
                LinearProgressIndicator(
                    progress = animatedXp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    color = levelColor,
                    trackColor = Color(0xFFE5E7EB),
                )
            }

            Spacer(modifier = Modifier.height(4.dp))
            // Int.MAX_VALUE marks the highest level, which has no next threshold
            if (userLevel.nextLevelXp != Int.MAX_VALUE) {
                // Shows the raw currentXp and nextLevelXp values, for example 1200 / 2500, and
                // does not use the animatedXp fraction that drives the bar above.
                Text(
                    "${userLevel.currentXp} / ${userLevel.nextLevelXp} XP pour niveau suivant",
                    color = Color(0xFF6B7280), fontSize = 11.sp
                )
            } else {
                Text(
                    "Niveau MAXIMUM atteint ! 💎",
                    color = Color(0xFF8B5CF6), fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
