/*
 * Registers the app's screen ViewModels with Koin so screens can obtain them by type, and sets up
 * six named scopes for further definitions. Each viewModelOf call turns the referenced constructor
 * into a ViewModel factory, filling every parameter from the Koin graph when the ViewModel is
 * requested. Each scope block passes its scope DSL receiver to a separate definition function, so
 * the contents of that scope are declared in that function. None of this takes effect until the
 * module is loaded into Koin.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.accesscontrol.list.AccessControlPagerFragmentViewModel
import app.tier.shelter2.ui.authentication.AuthenticationViewModel
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.ui.batterydetails.BatteryDetailsViewModel
import app.tier.shelter2.ui.loading.LoadingFragmentViewModel
import app.tier.shelter2.ui.main.MainActivityViewModel
import app.tier.shelter2.ui.outfleeting.OutfleetingViewModel
import app.tier.shelter2.ui.splash.SplashFragmentViewModel
import app.tier.shelter2.ui.userdetail.UserDetailActivityViewModel
import app.tier.shelter2.ui.userdetail.detail.UserDetailViewModel
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsViewModel
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportInputFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportMainFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportScannerFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportViewModel
import app.tier.shelter2.ui.vehicledetails.hardwareid.HardwareIdUpdateDialogFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.history.MaintenanceHistoryActivityViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedFunctionalCheckFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedMaintenanceActivityViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedManualCheck1FragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedManualCheck2FragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedManualCheck3FragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedWelcomeFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterFunctionalCheckFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterMaintenanceActivityViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterManualCheckFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterTestDriveFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterWelcomeFragmentViewModel
import app.tier.shelter2.ui.vehicledetails.workorder.WorkOrderViewModel

import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The order of declarations inside this block does not affect resolution. Koin looks definitions
 * up by type when they are requested, so a ViewModel may be listed before the dependencies it
 * needs.
 */
val viewModelModule = module {
    // The constructor reference means BaseViewModel is registered as a concrete type, so it must
    // have a callable, non-abstract constructor for this line to compile.
    viewModelOf(::BaseViewModel)
    viewModelOf(::UserDetailViewModel)
    viewModelOf(::UserDetailActivityViewModel)
    viewModelOf(::AuthenticationViewModel)
    viewModelOf(::AccessControlPagerFragmentViewModel)
    viewModelOf(::SplashFragmentViewModel)
    viewModelOf(::VehicleDetailsViewModel)
    viewModelOf(::MainActivityViewModel)
    viewModelOf(::OutfleetingViewModel)
    viewModelOf(::WorkOrderViewModel)
    viewModelOf(::MaintenanceHistoryActivityViewModel)

    // Scooter Maintenance
    viewModelOf(::ScooterMaintenanceActivityViewModel)
    // Constructor parameters are resolved only when a ViewModel is requested. A dependency that
    // was never registered therefore shows up as an error the first time this screen asks for its
    // ViewModel, not when the module loads.
    viewModelOf(::ScooterWelcomeFragmentViewModel)
    viewModelOf(::ScooterFunctionalCheckFragmentViewModel)
    viewModelOf(::ScooterManualCheckFragmentViewModel)
    viewModelOf(::ScooterTestDriveFragmentViewModel)

    // Moped Maintenance
    viewModelOf(::MopedMaintenanceActivityViewModel)
    viewModelOf(::MopedWelcomeFragmentViewModel)
    viewModelOf(::MopedFunctionalCheckFragmentViewModel)
    viewModelOf(::MopedManualCheck1FragmentViewModel)
    viewModelOf(::MopedManualCheck2FragmentViewModel)
    viewModelOf(::MopedManualCheck3FragmentViewModel)

    // Each type appears in only one viewModelOf call here, so every screen gets its ViewModel from
    // exactly one factory.
    viewModelOf(::LoadingFragmentViewModel)
    viewModelOf(::FrontForkIdReportViewModel)
    viewModelOf(::FrontForkIdReportMainFragmentViewModel)
    viewModelOf(::FrontForkIdReportScannerFragmentViewModel)
    viewModelOf(::FrontForkIdReportInputFragmentViewModel)
    viewModelOf(::BatteryDetailsViewModel)
    viewModelOf(::HardwareIdUpdateDialogFragmentViewModel)

    // Definitions inside a named scope can only be resolved from a Koin scope created with the
    // same qualifier string. A mismatched name fails at runtime, not at compile time.
    scope(named("identifyScope")) { IdentifyViewModelScopeDefinition(this) }
    scope(named("insightsScope")) { InsightsMainFragmentViewModelScopeDefinition(this) }
    scope(named("myFleetScope")) { MyFleetMainFragmentScopeDefinition(this) }
    // This qualifier is the plain string vehicleDetails, without the Scope suffix the other names
    // use. Callers must use it exactly as written.
    scope(named("vehicleDetails")) { VehicleDetailsMainFragmentScopeDefinition(this) }
    scope(named("repairScope")) { RepairScopeDefinition(this) }
    scope(named("maintenanceSummaryScope")) { SummaryMainFragmentScopeDefinition(this) }
}
