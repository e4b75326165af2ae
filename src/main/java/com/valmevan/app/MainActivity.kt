/*
 * Builds the Compose UI over a Room-backed StepRepository and a navigation host, then asks for the
 * step and location permissions in one request. Only once the answer arrives does it register the
 * step-detector listener and the GPS listener, each only if its permission was granted. Every step
 * event adds one to today's stored row through a mutex-guarded coroutine and is also passed to
 * TrackingManager, while every GPS fix goes straight to TrackingManager. onDestroy removes both
 * listeners again.
 */
package com.valmevan.app

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.valmevan.app.data.local.AppDatabase
import com.valmevan.app.data.repository.StepRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's start: joins the database, the pedometer's view model and the navigation, and feeds the
 * step detector and GPS fixes to the repository and TrackingManager while the activity lives.
 */
class MainActivity : ComponentActivity(), SensorEventListener {
    private lateinit var repository: StepRepository
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Kept in a field so that removeUpdates in onDestroy is given the same instance that was
     * registered.
     */
    private val locationListener = LocationListener { TrackingManager.updateLocation(it) }

    // Same pattern as PedometerViewModel, whose today's row the steps must land in.
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    // addStepsForDate reads then writes, so steps are added one at a time to lose none.
    private val stepLock = Mutex()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent, because the view model factory below reads it.
        repository = StepRepository(AppDatabase.getDatabase(this).stepDao())
        // The file the pedometer screen keeps weight and height in; the tests read it under the
        // same name.
        val sharedPreferences = getSharedPreferences("valmevan", MODE_PRIVATE)
        setContent {
            // The factory lambda only runs when the activity's view model store holds no
            // PedometerViewModel yet.
            val viewModel = viewModel { PedometerViewModel(repository) }
            val navController = rememberNavController()
            MaterialTheme {
                Scaffold(bottomBar = { NavigationBar { NavigationBarContent(navController) } }) { padding ->
                    NavHost(navController, startDestination = "pedometer", modifier = Modifier.padding(padding)) {
                        valmeVanGraph(viewModel, sharedPreferences)
                    }
                }
            }
        }

        // ACTIVITY_RECOGNITION is a runtime permission from SDK 29 on; before, the sensor needs none.
        // From Android 12 on, fine location is only granted when coarse is asked for with it.
        val stepPermission = if (Build.VERSION.SDK_INT >= 29) Manifest.permission.ACTIVITY_RECOGNITION else null
        // Registered in onCreate, since a result launcher registered once the activity is started
        // throws. The callback gets one entry per asked permission; a cancelled request gives an
        // empty map, so neither listener is registered.
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (stepPermission == null || granted[stepPermission] == true) {
                // A device without a step detector records nothing.
                sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let {
                    sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
                }
            }
            if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                // At most one fix a second, with no minimum distance between fixes.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener)
            }
        }.launch(listOfNotNull(stepPermission, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).toTypedArray())
    }

    override fun onDestroy() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this)
        locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    /** Each step-detector event is one step. */
    override fun onSensorChanged(event: SensorEvent) {
        // The date is taken when the event arrives, so a step just after midnight lands in the new
        // day's row.
        val today = dateFormat.format(Date())
        lifecycleScope.launch { stepLock.withLock { repository.addStepsForDate(today, 1) } }
        TrackingManager.registerStep()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
