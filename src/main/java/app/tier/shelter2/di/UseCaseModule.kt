/*
 * Registers the app's use cases with Koin so they can be injected, each built from data sources,
 * repositories and other use cases in the container. Every entry is a factory, so each injection
 * builds a new use case, and its dependencies are resolved fresh or reused according to their own
 * definitions. Some use cases take other use cases from this same module. Koin resolves them when
 * they are requested, not when the module is declared, so the order of entries does not matter.
 * The data sources, repositories, CrashTracker and FirebaseTokenManager must be registered in
 * modules loaded together with this one, or resolution fails at runtime.
 */
package app.tier.shelter2.di

import app.tier.shelter2.datasource.BatteryDamageApiDataSource
import app.tier.shelter2.datasource.LocationDataSource
import app.tier.shelter2.datasource.MechanicApiDataSource
import app.tier.shelter2.datasource.OutfleetingRequestApiDataSource
import app.tier.shelter2.datasource.UserDataSource
import app.tier.shelter2.datasource.UserPreferencesDataSource
import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.datasource.WarehouseApiDataSource
import app.tier.shelter2.datasource.WorkOrderDataSource
import app.tier.shelter2.network.FirebaseTokenManager
import app.tier.shelter2.network.TokenProvider
import app.tier.shelter2.repository.IssueRepository
import app.tier.shelter2.repository.MaintenanceRepository
import app.tier.shelter2.repository.MechanicRepository
import app.tier.shelter2.repository.UserRepository
import app.tier.shelter2.usecase.AccessControlUseCase
import app.tier.shelter2.usecase.AuthenticationUseCase
import app.tier.shelter2.usecase.AutoUnlockUseCase
import app.tier.shelter2.usecase.BatteryDetailsUseCase
import app.tier.shelter2.usecase.FrontForkIdUseCase
import app.tier.shelter2.usecase.HardwareIdUseCase
import app.tier.shelter2.usecase.IdentifyUseCase
import app.tier.shelter2.usecase.LocationUseCase
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.usecase.MechanicUseCase
import app.tier.shelter2.usecase.NavigationUseCase
import app.tier.shelter2.usecase.OutfleetingUseCase
import app.tier.shelter2.usecase.RepairUseCase
import app.tier.shelter2.usecase.SplashUseCase
import app.tier.shelter2.usecase.VehicleControlUseCase
import app.tier.shelter2.usecase.VehicleDeployUseCase
import app.tier.shelter2.usecase.VehicleDetailsUseCase
import app.tier.shelter2.usecase.VehicleLocationUpdateUseCase
import app.tier.shelter2.usecase.WarehouseUseCase
import app.tier.shelter2.usecase.WorkOrderUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.dsl.module

/**
 * Because each definition is a factory, no use case instance is shared between two injection
 * sites, so any state a use case keeps lives only as long as its consumer.
 */
val useCaseModule = module {
    factory {
        AccessControlUseCase(
            get<MechanicApiDataSource>(),
            get<UserRepository>()
        )
    }
    factory {
        SplashUseCase(
            get<UserRepository>(),
            get<IssueRepository>(),
            get<CrashTracker>()
        )
    }
    factory {
        AuthenticationUseCase(
            get<UserRepository>()
        )
    }
    factory {
        MechanicUseCase(
            get<MechanicRepository>(),
            get<UserRepository>()
        )
    }
    factory {
        IdentifyUseCase(
            get<VehicleApiDataSource>()
        )
    }
    factory {
        AutoUnlockUseCase(
            get<UserPreferencesDataSource>()
        )
    }
    // VehicleDetailsUseCase pulls in VehicleDeployUseCase, FrontForkIdUseCase and
    // HardwareIdUseCase from this module. Those are declared further down, which works because
    // Koin resolves them lazily. Each one is a new instance created for this use case.
    factory {
        VehicleDetailsUseCase(
            get<VehicleApiDataSource>(),
            get<IssueRepository>(),
            get<VehicleDeployUseCase>(),
            get<FrontForkIdUseCase>(),
            get<HardwareIdUseCase>(),
            get<UserRepository>()
        )
    }
    // The TokenProvider.DataSource argument is constructed inline from two resolved dependencies
    // rather than fetched with get(). Every RepairUseCase therefore receives its own token
    // provider.
    factory {
        RepairUseCase(
            get<VehicleApiDataSource>(),
            get<VehicleDeployUseCase>(),
            get<IssueRepository>(),
            TokenProvider.DataSource(
                get<FirebaseTokenManager>(),
                get<UserDataSource>()
            )
        )
    }
    factory {
        VehicleControlUseCase(
            get<VehicleApiDataSource>()
        )
    }
    factory {
        NavigationUseCase(
            get<UserRepository>()
        )
    }
    factory {
        OutfleetingUseCase(
            get<UserRepository>(),
            get<OutfleetingRequestApiDataSource>(),
            get<IssueRepository>()
        )
    }
    factory {
        LocationUseCase(
            get<LocationDataSource>()
        )
    }
    factory {
        WorkOrderUseCase(
            get<WorkOrderDataSource>()
        )
    }
    factory {
        WarehouseUseCase(
            get<WarehouseApiDataSource>()
        )
    }
    factory {
        MaintenanceUseCase(
            get<MaintenanceRepository>()
        )
    }

    // LocationUseCase is resolved from this module as a new factory instance rather than shared
    // with other consumers.
    factory {
        VehicleLocationUpdateUseCase(
            get<LocationUseCase>(),
            get<VehicleApiDataSource>()
        )
    }

    factory {
        FrontForkIdUseCase(
            get<VehicleApiDataSource>()
        )
    }

    // These untyped get() calls infer their types from VehicleDeployUseCase's constructor
    // parameters. Changing those parameter types changes what Koin looks up.
    factory {
        VehicleDeployUseCase(
            get(),
            get()
        )
    }
    factory {
        BatteryDetailsUseCase(
            get<BatteryDamageApiDataSource>()
        )
    }
    factory {
        HardwareIdUseCase(
            get<VehicleApiDataSource>()
        )
    }
}
