/*
 * Builds the Moshi instance that Retrofit uses, with the reflective Kotlin adapter plus the app's
 * string-to-enum and OffsetDateTime adapters registered, so model classes holding these types can
 * be read and written.
 */
package app.tier.shelter2.network

import app.tier.shelter2.utils.crashtracker.CrashTracker

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object MoshiProvider {

    fun buildMoshi(crashTracker: CrashTracker): Moshi {
        // Only HistorySymptomAdapter receives the crash tracker; every other adapter is built
        // without arguments.
        return Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .add(ShelterUserStateAdapter())
            .add(ShelterUserRoleAdapter())
            .add(VehicleExternalStateAdapter())
            .add(VehicleInternalStateAdapter())
            .add(VehicleModelAdapter())
            .add(VehicleTypeAdapter())
            .add(HistoryEventAdapter())
            .add(HistorySymptomAdapter(crashTracker))
            .add(IssueStateAdapter())
            .add(OffsetDateTimeAdapter())
            .add(MaintenanceItemTypeAdapter())
            .add(MaintenanceProcessStatusAdapter())
            .build()
    }

}
