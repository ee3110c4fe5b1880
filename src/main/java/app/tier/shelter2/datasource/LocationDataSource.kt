/*
 * Keeps the latest location in a relay seeded with None, so every subscriber gets a value at once.
 */
package app.tier.shelter2.datasource

import android.location.Location
import app.tier.shelter2.utils.Optional
import com.jakewharton.rxrelay2.BehaviorRelay

class LocationDataSource {

    val locationCache: BehaviorRelay<Optional<Location>> =
            BehaviorRelay.createDefault(Optional.None())
}
