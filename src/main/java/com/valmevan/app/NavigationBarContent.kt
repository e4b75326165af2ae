/*
 * Draws two navigation bar items and switches the NavHostController between the "pedometer" and
 * "tracking" routes. Each item is selected when the current back-stack entry's route equals its
 * own route. Clicking the other item navigates there, pops back to the graph's start destination
 * while saving state, and restores the target's saved state.
 */
package com.valmevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

@Composable
internal fun RowScope.NavigationBarContent(navController: NavHostController) {
    // Read as state, so this content recomposes on every back-stack change, including back
    // presses.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null before any entry exists, and then neither item shows as selected.
    val currentRoute = navBackStackEntry?.destination?.route

    NavigationBarItem(
        selected = currentRoute == "pedometer",
        onClick = {
            if (currentRoute != "pedometer") {
                navController.navigate("pedometer") {
                    // Popping to the start destination keeps the stack from growing on each
                    // switch; the saved state lets restoreState bring a route back as it was left.
                    popUpTo(navController.graph.startDestinationId) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        },
        icon = {
            Icon(Icons.Default.DirectionsWalk, null)
        },
        label = {
            Text("计步")
        }
    )
    NavigationBarItem(
        selected = currentRoute == "tracking",
        onClick = {
            if (currentRoute != "tracking") {
                navController.navigate("tracking") {
                    popUpTo(navController.graph.startDestinationId) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        },
        icon = { Icon(Icons.Default.LocationOn, null) },
        label = {
            Text("轨迹")
        }
    )
}
