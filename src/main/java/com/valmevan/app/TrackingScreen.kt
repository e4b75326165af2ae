/*
 * Shows the live session from TrackingManager's state flows: distance, active time, speed, pace,
 * calories, altitude, elevation gain, the last position, the route drawn to scale, and a button
 * that starts or stops the session. The screen holds no state of its own. Every figure is
 * collected from TrackingManager, so it updates as fixes arrive, and the button only calls
 * startTracking or stopTracking and reads isTracking to choose its label and colour.
 */
package com.valmevan.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The live session of TrackingManager: its figures, the route and the start / stop button. */
@Composable
fun TrackingScreen() {
    val isTracking by TrackingManager.isTracking.collectAsState()
    val currentLocation by TrackingManager.currentLocation.collectAsState()
    val route by TrackingManager.route.collectAsState()
    val speed by TrackingManager.speed.collectAsState()
    val altitude by TrackingManager.altitude.collectAsState()
    val elevationGain by TrackingManager.elevationGain.collectAsState()
    val distance by TrackingManager.distance.collectAsState()
    val activeTimeSeconds by TrackingManager.activeTimeSeconds.collectAsState()
    val caloriesBurned by TrackingManager.caloriesBurned.collectAsState()
    val pace by TrackingManager.pace.collectAsState()

    // h:mm:ss from one hour on, mm:ss before.
    val h = activeTimeSeconds / 3600
    // For 3725 seconds, h = 1, m = 2 and s = 5, shown as 1:02:05; for 125 seconds it shows 02:05.
    val m = activeTimeSeconds / 60 % 60
    val s = activeTimeSeconds % 60
    val activeTime = if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Kotlin's format uses the default locale, so the decimal separator follows the device's
        // language.
        pedometerStat("%.2f".format(distance), "km", 40)
        pedometerStat(activeTime, "temps actif")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            pedometerStat("%.1f".format(speed), "km/h")
            pedometerStat("%.1f".format(pace), "min/km")
            pedometerStat("${caloriesBurned.toInt()}", "kcal")
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            pedometerStat("%.0f m".format(altitude), "altitude")
            pedometerStat("%.0f m".format(elevationGain), "dénivelé +")
        }
        // Until a first fix arrives currentLocation is null and the placeholder is shown.
        Text(
            currentLocation?.let { "%.5f, %.5f".format(it.latitude, it.longitude) } ?: "Position inconnue",
            color = Color(0xFF6B7280), fontSize = 14.sp
        )
        Text("Parcours · ${route.size} points", color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Canvas(
            modifier = Modifier.fillMaxWidth().height(200.dp)
                .background(Color(0xFFF3F4F6), RoundedCornerShape(20.dp)).padding(16.dp)
        ) {
            // A single point is not drawn, since a line needs two.
            if (route.size >= 2) {
                // One scale for both axes keeps the route's shape; north is up. A route that has not
                // moved yet has no span to scale.
                val minLat = route.minOf { it.latitude }
                val maxLat = route.maxOf { it.latitude }
                val minLon = route.minOf { it.longitude }
                val maxLon = route.maxOf { it.longitude }
                // A span of zero on one axis makes its quotient infinite, so minOf takes the
                // other; with both spans zero the scale falls to 0 and every point sits at the top
                // left. Example: fixes at latitude 48.000, 48.009 and 48.018 with longitude 2.0
                // leave a longitude span of 0, so scale = height / 0.018, every x is 0 and y runs
                // from the full height down to 0.
                val scale = minOf(size.width / (maxLon - minLon), size.height / (maxLat - minLat)).takeIf { it.isFinite() } ?: 0.0
                val path = Path()
                route.forEachIndexed { i, p ->
                    val x = ((p.longitude - minLon) * scale).toFloat()
                    // Measured down from maxLat, since the canvas's y axis grows downward.
                    val y = ((maxLat - p.latitude) * scale).toFloat()
                    // The first point starts the path, and each following one adds a straight
                    // segment in the route's order.
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, Color(0xFF3B82F6), style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round))
            }
        }
        Button(
            onClick = { if (isTracking) TrackingManager.stopTracking() else TrackingManager.startTracking() },
            colors = ButtonDefaults.buttonColors(containerColor = if (isTracking) Color(0xFFEF4444) else Color(0xFF10B981))
        ) {
            Text(if (isTracking) "Arrêter la session" else "Démarrer une session", fontWeight = FontWeight.Bold)
        }
    }
}
