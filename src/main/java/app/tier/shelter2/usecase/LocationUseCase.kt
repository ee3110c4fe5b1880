/*
 * Caches the device location: present values are pushed in, and reads take the cache's first
 * emission.
 */
package app.tier.shelter2.usecase

import android.location.Location
import app.tier.shelter2.datasource.LocationDataSource
import app.tier.shelter2.utils.Optional
import io.reactivex.Single

class LocationUseCase(private val dataSource: LocationDataSource) {

    fun storeSafely(location: Optional<Location>) {
        if (location.isSome) {
            dataSource.locationCache.accept(location)
        }
    }

    fun getLastKnownLocation(): Single<Optional<Location>> {
        // Fails if the cache completes without emitting.
        return dataSource.locationCache.firstOrError()
    }
}
