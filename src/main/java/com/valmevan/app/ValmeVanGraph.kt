/*
 * Registers the two route strings the navigation bar uses, and only the pedometer screen gets the
 * view model and preferences.
 */
package com.valmevan.app

import android.content.SharedPreferences
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

internal fun NavGraphBuilder.valmeVanGraph(
    viewModel: PedometerViewModel,
    sharedPreferences: SharedPreferences,
) {
    composable("pedometer") {
        PedometerScreen(viewModel, sharedPreferences)
    }
    composable("tracking") {
        TrackingScreen()
    }
}
