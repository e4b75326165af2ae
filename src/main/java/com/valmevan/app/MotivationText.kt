/*
 * Draws a motivational message as bold, centred 15 sp text, inset 24 dp on each side.
 */
package com.valmevan.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun motivationText(msg: String, isGoalReached: Boolean) {
    // Text takes one fixed colour once the goal is reached and another before, so the colour flips
    // together with the isGoalReached flag.
    Text(
        text = msg,
        modifier = Modifier.padding(horizontal = 24.dp),
        color = if (isGoalReached) Color(0xFFF59E0B) else Color(0xFF3B82F6),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
