/*
 * Feeds TrackingManager hand-built fixes to check two things: that starting a session clears its
 * totals and route, and how speed is taken from the fix itself or from the times between fixes.
 */
package com.valmevan.app

import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TrackingManager's rules for the live session, fed with fixes as the GPS feed hands them on. */
@RunWith(RobolectricTestRunner::class)
class TrackingManagerTest {
    private fun fix(latitude: Double, time: Long, speed: Float? = null) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 2.0
        this.time = time
        // Speed is only set when given, so other fixes carry none.
        speed?.let { this.speed = it }
    }

    @Before
    fun start() = TrackingManager.startTracking()

    @Test
    fun startResetsTheTotalsAndTheFirstFixAddsNoDistance() {
        TrackingManager.updateLocation(fix(48.0, 0))
        TrackingManager.updateLocation(fix(48.001, 10_000))
        TrackingManager.startTracking()
        assertEquals(listOf(0.0, 0f, emptyList<GpsPoint>()), listOf(TrackingManager.distance.value, TrackingManager.caloriesBurned.value, TrackingManager.route.value))
        TrackingManager.updateLocation(fix(48.002, 20_000))
        assertEquals(0.0, TrackingManager.distance.value, 0.0)
        // The first fix after a restart opens the route without adding distance.
        assertEquals(1, TrackingManager.route.value.size)
    }

    @Test
    fun speedComesFromFixTimesOnlyWhenTheFixHasNone() {
        val a = fix(48.0, 0)
        val b = fix(48.00045, 10_000)
        TrackingManager.updateLocation(a)
        TrackingManager.updateLocation(b)
        // 0.00045° of latitude is about 50 m, covered in 10 s: 5 m/s, or 18 km/h.
        assertEquals(b.distanceTo(a) / 10f * 3.6f, TrackingManager.speed.value, 0.01f)
        TrackingManager.updateLocation(fix(48.0009, 20_000, speed = 2f))
        // The fix's own 2 m/s is used instead: 2 × 3.6 = 7.2 km/h.
        assertEquals(7.2f, TrackingManager.speed.value, 0.01f)
    }
}
