/*
 * Draws the pedometer tab as one scrolling list: the animated progress ring with today's count,
 * the motivation line, calories, walking time and week total, the weight and height fields, the
 * level card, the period tabs and one row per report day. All figures come from
 * PedometerViewModel's flows, collected as Compose state, so the list redraws when the stored
 * steps change. Weight and height start from the preferences, and each valid edit both updates the
 * state, so the calories follow at once, and writes the preference back.
 */
package com.valmevan.app

import android.content.SharedPreferences
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Today's ring and figures, the motivation message, the level card and the reports, in one list.
 * Weight (kg) and height (cm) for the calories are kept in sharedPreferences.
 */
@Composable
fun PedometerScreen(viewModel: PedometerViewModel, sharedPreferences: SharedPreferences) {
    // Kept as State objects rather than delegated, because the motivation and level items are
    // given the State itself and read its value there.
    val todaySteps = viewModel.todaySteps.collectAsState()
    val weekSteps by viewModel.weekSteps.collectAsState()
    val monthSteps = viewModel.monthSteps.collectAsState()
    val streak = viewModel.currentStreak.collectAsState()
    val userLevel = viewModel.userLevel.collectAsState()
    val weekReportEntries by viewModel.weekReportEntries.collectAsState()
    val monthReportEntries by viewModel.monthReportEntries.collectAsState()
    val yearReportEntries by viewModel.yearReportEntries.collectAsState()
    val selectedTab = remember { mutableIntStateOf(0) }
    var weight by remember { mutableFloatStateOf(sharedPreferences.getFloat("weight", 70f)) }
    var height by remember { mutableFloatStateOf(sharedPreferences.getFloat("height", 170f)) }

    // The goal counts as reached at exactly dailyGoal steps.
    val isGoalReached = todaySteps.value >= viewModel.dailyGoal
    // Share of the goal, capped so that the ring stays full past it: 2500 of 10000 steps gives
    // 0.25, and 12000 gives 1.
    val progress = (todaySteps.value.toFloat() / viewModel.dailyGoal).coerceAtMost(1f)
    val transition = rememberInfiniteTransition(label = "ring")
    // One full turn every 4 seconds, restarting, and a glow that pulses between 0.4 and 1 over 1.5
    // seconds each way; both run on the one infinite transition.
    val rotationAnim = transition.animateFloat(0f, 360f, infiniteRepeatable(tween(4000, easing = LinearEasing)), label = "rotation")
    val glowAlpha = transition.animateFloat(0.4f, 1f, infiniteRepeatable(tween(1500), RepeatMode.Reverse), label = "glow")
    val ringColors = listOf(Color(0xFF3B82F6), Color(0xFF10B981), Color(0xFFF59E0B), Color(0xFF3B82F6))
    // Tab 0 lists the week, tab 1 the month and any other index the year.
    val reportEntries = when (selectedTab.intValue) {
        0 -> weekReportEntries
        1 -> monthReportEntries
        else -> yearReportEntries
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Box(modifier = Modifier.padding(top = 16.dp).size(240.dp), contentAlignment = Alignment.Center) {
                Canvas(
                    modifier = Modifier.fillMaxSize(),
                    onDraw = ringDrawScope(isGoalReached, listOf(0.25f, 0.5f, 0.75f), progress, ringColors, rotationAnim, glowAlpha)
                )
                pedometerStat("${todaySteps.value}", "/ ${viewModel.dailyGoal} pas", 40)
            }
        }
        item(content = motivationItem(viewModel, todaySteps, isGoalReached))
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Calories are recomputed on each recomposition from the current weight and
                // height, so an edit in the fields below changes this figure at once.
                pedometerStat("${viewModel.calculateCalories(todaySteps.value, weight, height).toInt()}", "kcal")
                pedometerStat("${viewModel.calculateWalkingTimeMinutes(todaySteps.value)}", "min de marche")
                pedometerStat("$weekSteps", "pas cette semaine")
            }
        }
        item {
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                measureField("Poids (kg)", weight, Modifier.weight(1f)) {
                    weight = it
                    // apply commits the value in memory at once and writes it to disk in the
                    // background; the state change above has already updated the screen.
                    sharedPreferences.edit().putFloat("weight", it).apply()
                }
                measureField("Taille (cm)", height, Modifier.weight(1f)) {
                    height = it
                    sharedPreferences.edit().putFloat("height", it).apply()
                }
            }
        }
        item(content = pedometerLevelCardItem(userLevel, monthSteps, streak))
        item(content = pedometerTabRowItem(selectedTab, listOf("Semaine", "Mois", "Année")))
        // One row per entry of the chosen period, in the order the view model hands them.
        items(reportEntries) { entry ->
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(entry.date, color = Color(0xFF6B7280), fontSize = 14.sp)
                Text("${entry.steps} pas", color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** A figure over its unit, as in the ring's middle and the rows of figures. */
@Composable
internal fun pedometerStat(value: String, label: String, valueSize: Int = 20) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color(0xFF1F2937), fontSize = valueSize.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = Color(0xFF6B7280), fontSize = 12.sp)
    }
}

/** Only a positive number is handed to onSave; other entries stay in the field unsaved. */
@Composable
private fun measureField(label: String, value: Float, modifier: Modifier, onSave: (Float) -> Unit) {
    // The text is remembered from the first value only: it keeps what the user typed, including
    // entries that were not saved, and a later change of value does not rewrite it.
    var text by remember { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { entry ->
            text = entry
            entry.toFloatOrNull()?.takeIf { it > 0f }?.let(onSave)
        },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        modifier = modifier
    )
}
