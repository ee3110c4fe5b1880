/*
 * Creates a ScooterTestDriveFragmentViewModel from a MaintenanceUseCase and a CrashTracker. Both
 * are looked up in the Koin scope passed to invoke.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterTestDriveFragmentViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ScooterTestDriveFragmentViewModelDefinition :
    Function2<Scope, ParametersHolder, ScooterTestDriveFragmentViewModel> {
  /**
   * The use case is resolved before the CrashTracker because arguments are evaluated left to
   * right. If either lookup fails, it throws and no view model is built.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): ScooterTestDriveFragmentViewModel =
      ScooterTestDriveFragmentViewModel(
      useCase = scope.get<MaintenanceUseCase>(),
      crashTracker = scope.get<CrashTracker>()
  )
}
