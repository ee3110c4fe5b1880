/*
 * Function object that turns off a ShimmerFrameLayout's effect by setting its shimmer to null.
 */
package app.tier.shelter2.ui.vehicledetails

import com.facebook.shimmer.ShimmerFrameLayout

internal object ClearShimmerAction : (ShimmerFrameLayout) -> Unit {
    override fun invoke(shimmerLayout: ShimmerFrameLayout) {
        /** Disables the loading shimmer. */
        shimmerLayout.setShimmer(null)
    }
}
