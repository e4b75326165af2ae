/*
 * Runs the app under Robolectric and checks it end to end: navigation, stored steps shown with
 * their calories, level and reports, the weight field, steps from a simulated step detector, and a
 * tracking session fed with simulated GPS fixes. Each test launches MainActivity through
 * ActivityScenario, with or without the permissions granted. The tests share the app's own
 * database singleton and TrackingManager, which reset clears before each one.
 */
package com.valmevan.app

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.valmevan.app.data.local.AppDatabase
import com.valmevan.app.data.repository.StepRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

/** The app's jobs through MainActivity, as it joins the database, the screens and the feeds. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, since each test launches the activity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same singleton that MainActivity opens, so rows stored here are the ones the screen
     * shows.
     */
    private val db = AppDatabase.getDatabase(app)
    private val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val today = format.format(Date())

    @Before
    fun reset() {
        // The database and TrackingManager are singletons that outlive each test's application.
        thread { db.clearAllTables() }.join()
        TrackingManager.stopTracking()
    }

    private fun launch(granted: Boolean) {
        // Without the grant the permission callback finds nothing granted, so neither the step
        // listener nor GPS updates get registered.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java)
    }

    // The steps are written from the main looper, which runs while the test waits.
    private fun storedSteps(): Int? {
        shadowOf(Looper.getMainLooper()).idle()
        // Null while today has no row.
        return runBlocking { db.stepDao().getStepsForDate(today)?.steps }
    }

    @Test
    fun startsOnPedometerAndNavigatesBetweenScreens() {
        launch(false)
        // The ring's label shows a daily goal of 10000.
        compose.onNodeWithText("/ 10000 pas").assertExists()
        compose.onNodeWithText("计步").assertIsSelected()
        compose.onNodeWithText("轨迹").performClick()
        compose.onNodeWithText("Démarrer une session").assertExists()
        // Navigating away removes the pedometer screen from the composition.
        compose.onNodeWithText("/ 10000 pas").assertDoesNotExist()
        compose.onNodeWithText("轨迹").assertIsSelected()
        compose.onNodeWithText("计步").performClick()
        compose.onNodeWithText("/ 10000 pas").assertExists()
        compose.onNodeWithText("计步").assertIsSelected()
    }

    @Test
    fun pedometerScreenShowsStoredStepsLevelReportsAndCalories() {
        // Stored before launch, so the screen's first values already hold the 35000 steps.
        runBlocking { StepRepository(db.stepDao()).addStepsForDate(today, 35000) }
        launch(false)
        compose.waitUntil(5000) { compose.onAllNodesWithText("35000").fetchSemanticsNodes().isNotEmpty() }
        // 35000 steps of 0.7038 m (170 cm) are 24.633 km: 1724 kcal at the default 70 kg.
        compose.onNodeWithText("1724").assertExists()
        compose.onNodeWithText("350").assertExists()
        compose.onNodeWithText("OBJECTIF ATTEINT ! Tu es une légende ! 🏆🎉").assertExists()

        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasSetTextAction() and hasText("Poids (kg)"))
        val weight = compose.onNode(hasSetTextAction() and hasText("Poids (kg)"))
        weight.performTextReplacement("80")
        // 24.633 km × 80 kg gives 1970.64 kcal, cut to 1970 by toInt.
        compose.onNodeWithText("1970").assertExists()
        weight.performTextReplacement("-5")
        // A negative entry and an empty field are not saved, so the figure and the stored weight
        // stay at 80.
        compose.onNodeWithText("1970").assertExists()
        weight.performTextReplacement("")
        compose.onNodeWithText("1970").assertExists()
        assertEquals(80f, app.getSharedPreferences("valmevan", Context.MODE_PRIVATE).getFloat("weight", 0f))

        list.performScrollToNode(hasText("Marcheur"))
        // Marcheur's level index 1 is shown as Niveau 2.
        compose.onNodeWithText("Niveau 2 · 35000 XP ce mois").assertExists()
        // Marcheur spans 30000 to 80000 steps, so 35000 is a tenth of the way.
        compose.onNodeWithText("5000 / 50000 XP pour niveau suivant").assertExists()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.1f, 0f..1f))).assertExists()
        list.performScrollToNode(hasText("35000 pas"))
        compose.onNodeWithText("Année").performClick()
        val yearStart = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 1) }.time
        // The year report's last entry is January 1 of this year, so finding that date shows that
        // every day back to it is listed.
        list.performScrollToNode(hasText(format.format(yearStart)))
    }

    /** Starts the app on a device with a step detector, then sends it that many steps. */
    private fun launchAndWalk(granted: Boolean, steps: Int): ShadowSensorManager {
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
        // Added before launch, so MainActivity's getDefaultSensor finds a step detector.
        sensorManager.addSensor(sensor)
        launch(granted)
        // Lets the permission callback register the listener before any event is sent.
        compose.waitForIdle()
        repeat(steps) {
            // The event's value is never read; each event counts as one step.
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(1f)).build())
        }
        return sensorManager
    }

    @Test
    fun stepDetectorEventsAreStoredShownAndStartASession() {
        launchAndWalk(true, 3)
        compose.waitUntil(5000) { storedSteps() == 3 }
        compose.waitUntil(5000) { compose.onAllNodesWithText("3").fetchSemanticsNodes().isNotEmpty() }
        // No session was started by hand, so the steps alone started it through TrackingManager.
        assertTrue(TrackingManager.isTracking.value)
    }

    @Test
    fun withoutPermissionNoStepIsRecorded() {
        val sensorManager = launchAndWalk(false, 1)
        compose.waitForIdle()
        // The permission was denied, so no listener was ever registered and the event reached
        // nobody.
        assertTrue(sensorManager.listeners.isEmpty())
        assertNull(storedSteps())
        assertFalse(TrackingManager.isTracking.value)
    }

    @Test
    fun trackingScreenFollowsGpsFixes() {
        launch(true)
        compose.onNodeWithText("轨迹").performClick()
        // The button sits below the route canvas, so it is scrolled into view first.
        compose.onNodeWithText("Démarrer une session").performScrollTo().performClick()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        // 0.009° of latitude is about 1 km; the altitude climbs 10 m, then drops 6 m.
        listOf(100.0, 110.0, 104.0).forEachIndexed { i, alt ->
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.0 + 0.009 * i
                longitude = 2.0
                altitude = alt
                time = 1_000L * i
                // The fixes are one second apart, on both the wall clock and the elapsed-time
                // clock.
                elapsedRealtimeNanos = 1_000_000_000L * i
            })
        }
        // Two gaps of about 1 km give 2.00 km.
        compose.onNodeWithText("2.00").assertExists()
        // Elevation gain counts only the 10 m climb; the 6 m drop takes nothing off it, while the
        // altitude shows the last fix's 104 m.
        compose.onNodeWithText("10 m").assertExists()
        compose.onNodeWithText("104 m").assertExists()
        compose.onNodeWithText("Parcours · 3 points").assertExists()
        // The last fix is at 48.0 + 0.009 × 2 = 48.018.
        compose.onNodeWithText("48.01800, 2.00000").assertExists()
        compose.onNodeWithText("Arrêter la session").performScrollTo().performClick()
        compose.onNodeWithText("Démarrer une session").assertExists()
        assertFalse(TrackingManager.isTracking.value)
    }
}
