/*
 * Maps full content height to itself, so entering text starts one height below.
 */
package com.valmevan.app

internal val motivationSlideInOffset: (Int) -> Int = { it }
