/*
 * Defines how AnimatedContent swaps motivation messages: the new string slides up from below while
 * the old one leaves through the top, both moving by the content's full height.
 */
package com.valmevan.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

internal val motivationTransition: AnimatedContentTransitionScope<String>.() -> ContentTransform = {
    slideInVertically(initialOffsetY = motivationSlideInOffset) togetherWith slideOutVertically(targetOffsetY = motivationSlideOutOffset)
}
