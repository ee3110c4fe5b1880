package app.tier.shelter2.di

import org.koin.core.module.Module
import org.koin.dsl.module

// ViewModels — factory (new instance per injection)
val viewModelModule: Module = module {
    // Base
    factory(definition = BaseViewModelDefinition)

    // User detail
    factory(definition = UserDetailViewModelDefinition)

    // Work order
    factory(definition = WorkOrderViewModelDefinition)

    // Maintenance history
    factory(definition = MaintenanceHistoryActivityViewModelDefinition)

    // Scooter maintenance
    factory(definition = ScooterMaintenanceActivityViewModelDefinition)
    // Each fragment step gets its own instance. Factory scope means no ViewModel is shared between
    // steps or with the activity ViewModel through injection.
    factory(definition = ScooterWelcomeFragmentViewModelDefinition)
    factory(definition = ScooterFunctionalCheckFragmentViewModelDefinition)
    factory(definition = ScooterManualCheckFragmentViewModelDefinition)
    factory(definition = ScooterTestDriveFragmentViewModelDefinition)

    // Moped maintenance
    factory(definition = MopedMaintenanceActivityViewModelDefinition)
    // Order here does not matter, because dependencies are resolved only when a ViewModel is
    // requested.
    factory(definition = MopedWelcomeFragmentViewModelDefinition)
    factory(definition = MopedFunctionalCheckFragmentViewModelDefinition)
    factory(definition = MopedManualCheck1FragmentViewModelDefinition)
    factory(definition = MopedManualCheck2FragmentViewModelDefinition)
    factory(definition = MopedManualCheck3FragmentViewModelDefinition)
}
