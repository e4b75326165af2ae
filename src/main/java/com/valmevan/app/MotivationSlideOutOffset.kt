/*
 * Negates full content height, so leaving text exits one height upward.
 */
package com.valmevan.app

internal val motivationSlideOutOffset: (Int) -> Int = { -it }
