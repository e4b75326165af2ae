package com.valmevan.app

/** One GPS fix of the live session's route, in degrees. */
data class GpsPoint(
    val latitude: Double,
    val longitude: Double
)
