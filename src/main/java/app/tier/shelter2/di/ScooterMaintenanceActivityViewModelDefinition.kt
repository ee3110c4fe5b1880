/*
 * Creates a ScooterMaintenanceActivityViewModel by asking the given Koin scope for a
 * MaintenanceUseCase and passing it to the constructor.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterMaintenanceActivityViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ScooterMaintenanceActivityViewModelDefinition :
    Function2<Scope, ParametersHolder, ScooterMaintenanceActivityViewModel> {
  /**
   * Each call builds a new view model. If the scope holds no MaintenanceUseCase definition,
   * scope.get throws before the constructor runs.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): ScooterMaintenanceActivityViewModel =
      ScooterMaintenanceActivityViewModel(
      useCase = scope.get<MaintenanceUseCase>()
  )
}
