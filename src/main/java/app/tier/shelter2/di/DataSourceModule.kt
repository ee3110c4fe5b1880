/*
 * Registers the app's data sources in a Koin module so other classes can receive them by
 * injection. Each source backed by Retrofit is a factory, and every other source is a single.
 * Retrofit, CrashTracker and SharedPreferences are not defined here, so they must be bound in a
 * module loaded alongside this one, or resolution fails when an instance is requested.
 */
package app.tier.shelter2.di

import android.content.SharedPreferences
import app.tier.shelter2.datasource.BatteryDamageApiDataSource
import app.tier.shelter2.datasource.IssueApiDataSource
import app.tier.shelter2.datasource.LocationDataSource
import app.tier.shelter2.datasource.MaintenanceApiDataSource
import app.tier.shelter2.datasource.MaintenanceDataSource
import app.tier.shelter2.datasource.MechanicApiDataSource
import app.tier.shelter2.datasource.OutfleetingRequestApiDataSource
import app.tier.shelter2.datasource.RepairCategoryDataSource
import app.tier.shelter2.datasource.TimeDataSource
import app.tier.shelter2.datasource.UpdateInfoDataSource
import app.tier.shelter2.datasource.UserApiDataSource
import app.tier.shelter2.datasource.UserDataSource
import app.tier.shelter2.datasource.UserPreferencesDataSource
import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.datasource.VehicleHistoryDataSource
import app.tier.shelter2.datasource.WarehouseApiDataSource
import app.tier.shelter2.datasource.WorkOrderDataSource
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.dsl.module
import retrofit2.Retrofit

val dataSourceModule = module {

    // A factory builds a new instance every time one is injected. This entry is the only one that
    // also needs a CrashTracker binding.
    factory<MechanicApiDataSource> {
        MechanicApiDataSource(
            get<Retrofit>(),
            get<CrashTracker>()
        )
    }
    // A single keeps one instance for the life of the Koin container, so every consumer shares the
    // same object and any state it holds.
    single { UserDataSource(get<SharedPreferences>()) }
    factory { UserApiDataSource(get<Retrofit>()) }
    factory { VehicleApiDataSource(get<Retrofit>()) }
    factory<IssueApiDataSource> { IssueApiDataSource(get<Retrofit>()) }
    factory<OutfleetingRequestApiDataSource> { OutfleetingRequestApiDataSource(get<Retrofit>()) }
    factory<WorkOrderDataSource> { WorkOrderDataSource(get<Retrofit>()) }
    factory<WarehouseApiDataSource> { WarehouseApiDataSource(get<Retrofit>()) }
    factory<MaintenanceApiDataSource> { MaintenanceApiDataSource(get<Retrofit>()) }
    factory<BatteryDamageApiDataSource> { BatteryDamageApiDataSource(get<Retrofit>()) }
    // A no-argument single is created lazily on its first request and then reused.
    single {
        MaintenanceDataSource()
    }

    single { RepairCategoryDataSource() }

    single { TimeDataSource() }
    single { UpdateInfoDataSource(get<SharedPreferences>()) }
    single { LocationDataSource() }
    single { VehicleHistoryDataSource(get<SharedPreferences>()) }

    single { UserPreferencesDataSource(get<SharedPreferences>()) }

}
