/*
 * Holds one live workout session as a set of observable state flows, fed by step and location
 * events and by a one-second background ticker. registerStep starts a session when none is
 * running; updateLocation extends the route and adds distance, calories and elevation gain between
 * consecutive fixes. While tracking, the ticker counts active seconds, recomputes average pace,
 * zeroes speed when fixes stop arriving and ends the session after five minutes without a step.
 * The plain fields lastStepTime, lastLocation and lastLocationLocalTime are written by callers and
 * read by the ticker on Dispatchers.Default.
 */
package com.valmevan.app

import android.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object TrackingManager {
    /**
     * Nothing cancels this scope, so the ticker launched in init keeps running for as long as the
     * process does.
     */
    private val trackingScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

    private val _currentLocation = MutableStateFlow<GpsPoint?>(null)
    val currentLocation: StateFlow<GpsPoint?> = _currentLocation.asStateFlow()

    private val _route = MutableStateFlow<List<GpsPoint>>(emptyList())
    val route: StateFlow<List<GpsPoint>> = _route.asStateFlow()

    private val _speed = MutableStateFlow(0f) // km/h
    val speed: StateFlow<Float> = _speed.asStateFlow()

    private val _altitude = MutableStateFlow(0.0) // meters
    val altitude: StateFlow<Double> = _altitude.asStateFlow()

    private val _elevationGain = MutableStateFlow(0.0) // meters gained
    val elevationGain: StateFlow<Double> = _elevationGain.asStateFlow()

    private val _distance = MutableStateFlow(0.0) // km
    val distance: StateFlow<Double> = _distance.asStateFlow()

    private val _activeTimeSeconds = MutableStateFlow(0L)
    val activeTimeSeconds: StateFlow<Long> = _activeTimeSeconds.asStateFlow()

    private val _caloriesBurned = MutableStateFlow(0f)
    val caloriesBurned: StateFlow<Float> = _caloriesBurned.asStateFlow()

    private val _pace = MutableStateFlow(0f) // min/km
    val pace: StateFlow<Float> = _pace.asStateFlow()

    private var lastStepTime: Long = 0
    private var lastLocation: Location? = null
    /**
     * Wall-clock time of the last fix taken while tracking; startTracking does not reset it, so
     * speed is forced to zero by the ticker until a new fix arrives.
     */
    private var lastLocationLocalTime: Long = 0

    init {
        trackingScope.launch {
            while (true) {
                if (_isTracking.value) {
                    // Runs once per loop pass, so active time counts ticker passes, not the exact
                    // time elapsed.
                    _activeTimeSeconds.update { it + 1 }

                    // Update pace every second if distance > 50m
                    val currentDist = _distance.value
                    // 0.05 km is the 50 m threshold; below it pace stays at zero instead of
                    // showing a huge value.
                    if (currentDist > 0.05) {
                        val totalMinutes = _activeTimeSeconds.value / 60f
                        // Average pace over the whole session, for example 600 s over 2 km gives
                        // 10 min / 2 = 5 min/km.
                        _pace.value = (totalMinutes / currentDist).toFloat()
                    } else {
                        _pace.value = 0f
                    }

                    // Drop speed to zero if no location update for more than 3 seconds
                    if (System.currentTimeMillis() - lastLocationLocalTime > 3000) {
                        _speed.value = 0f
                    }

                    // Stop tracking if idle for more than 5 minutes
                    if (System.currentTimeMillis() - lastStepTime > 5 * 60 * 1000) {
                        // Ends the session from the ticker; the totals stay as they are until the
                        // next startTracking.
                        stopTracking()
                    }
                }
                delay(1000)
            }
        }
    }

    fun registerStep() {
        lastStepTime = System.currentTimeMillis()
        // A step during a running session only refreshes the idle timer; it does not reset the
        // stats.
        if (!_isTracking.value) {
            startTracking()
        }
    }

    /**
     * Clears every session total and forgets the previous fix, so the first new fix adds no
     * distance; currentLocation is left as it was.
     */
    fun startTracking() {
        _isTracking.value = true
        _route.value = emptyList()
        _speed.value = 0f
        _altitude.value = 0.0
        _elevationGain.value = 0.0
        _distance.value = 0.0
        _activeTimeSeconds.value = 0
        _caloriesBurned.value = 0f
        _pace.value = 0f
        lastLocation = null
        lastStepTime = System.currentTimeMillis()
    }

    fun stopTracking() {
        _isTracking.value = false
        _speed.value = 0f
    }

    fun updateLocation(location: Location) {
        val point = GpsPoint(latitude = location.latitude, longitude = location.longitude)
        // The current position is published even when not tracking; everything below applies only
        // during a session.
        _currentLocation.value = point

        if (_isTracking.value) {
            // Update route
            _route.value = _route.value + point

            // Update speed in km/h
            _speed.value = location.speed * 3.6f

            // Update altitude and elevation gain
            if (location.hasAltitude()) {
                val currentAlt = location.altitude
                if (lastLocation != null && lastLocation!!.hasAltitude()) {
                    val altDiff = currentAlt - lastLocation!!.altitude
                    // Only climbs are summed, so altitudes 100, 105, 102 m give a gain of 5 m.
                    if (altDiff > 0) {
                        _elevationGain.value += altDiff
                    }
                }
                _altitude.value = currentAlt
            }

            // Update distance and calories
            if (lastLocation != null) {
                // distanceTo returns meters between this fix and the previous tracked one.
                val distMeters = location.distanceTo(lastLocation!!)
                val distKm = distMeters / 1000.0
                _distance.value += distKm

                // Roughly 70 kcal per km
                _caloriesBurned.value += (distKm * 70f).toFloat()

                // Fallback when the fix carries no speed: for example 10 m over 4000 ms is 2.5
                // m/s, which is 9 km/h.
                if (!location.hasSpeed()) {
                    val timeDiffMs = location.time - lastLocation!!.time
                    // Skips fixes with equal or earlier timestamps, which would divide by zero or
                    // give a negative speed.
                    if (timeDiffMs > 0) {
                        val manualSpeed = distMeters / (timeDiffMs / 1000f)
                        _speed.value = manualSpeed * 3.6f
                    }
                }
            }

            // Stored only while tracking, so fixes received between sessions never count toward
            // distance.
            lastLocation = location
            lastLocationLocalTime = System.currentTimeMillis()
        }
    }
}
