/*
 * Returns a lazy-list item that asks the view model for a message for today's step count. It
 * animates between messages with motivationTransition and renders each one through motivationText,
 * coloured by goal state.
 */
package com.valmevan.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal fun motivationItem(
    viewModel: PedometerViewModel,
    todaySteps: State<Int>,
    isGoalReached: Boolean
): @Composable LazyItemScope.() -> Unit = {
    AnimatedContent(
        targetState = viewModel.getMotivationalMessage(todaySteps.value),
        transitionSpec = motivationTransition,
        label = "motivation"
    ) { msg ->
        motivationText(msg, isGoalReached)
    }
}
