/*
 * Creates a MaintenanceHistoryActivityViewModel by asking the given Koin scope for a
 * MaintenanceUseCase and handing it to the constructor.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.history.MaintenanceHistoryActivityViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MaintenanceHistoryActivityViewModelDefinition :
    Function2<Scope, ParametersHolder, MaintenanceHistoryActivityViewModel> {
  /**
   * Each call builds a new view model, and if the scope holds no MaintenanceUseCase definition,
   * scope.get throws before the constructor runs.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): MaintenanceHistoryActivityViewModel =
      MaintenanceHistoryActivityViewModel(
      useCase = scope.get<MaintenanceUseCase>()
  )
}
