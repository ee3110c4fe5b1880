/*
 * The app's shimmer: a fully opaque base with a faint 0.1-alpha highlight.
 */
package app.tier.shelter2.utils

import com.facebook.shimmer.Shimmer

fun shelterShimmer(): Shimmer = Shimmer.AlphaHighlightBuilder().apply {
    setBaseAlpha(1f)
    setHighlightAlpha(0.1f)
}.build()
