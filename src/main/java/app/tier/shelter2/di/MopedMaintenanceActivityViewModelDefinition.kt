/*
 * Creates a MopedMaintenanceActivityViewModel by asking the given Koin scope for a
 * MaintenanceUseCase and passing it to the constructor.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedMaintenanceActivityViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MopedMaintenanceActivityViewModelDefinition :
    Function2<Scope, ParametersHolder, MopedMaintenanceActivityViewModel> {
  /**
   * Each call builds a new view model. If the scope holds no MaintenanceUseCase definition,
   * scope.get throws before the constructor runs.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): MopedMaintenanceActivityViewModel =
      MopedMaintenanceActivityViewModel(
      useCase = scope.get<MaintenanceUseCase>()
  )
}
