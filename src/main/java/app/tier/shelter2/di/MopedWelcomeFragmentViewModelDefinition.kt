/*
 * Creates a MopedWelcomeFragmentViewModel by asking the given Koin scope for a MaintenanceUseCase
 * and passing it to the constructor.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedWelcomeFragmentViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MopedWelcomeFragmentViewModelDefinition :
    Function2<Scope, ParametersHolder, MopedWelcomeFragmentViewModel> {
  /**
   * Each call builds a new view model. A missing MaintenanceUseCase definition makes scope.get
   * throw before construction.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): MopedWelcomeFragmentViewModel =
      MopedWelcomeFragmentViewModel(
      useCase = scope.get<MaintenanceUseCase>()
  )
}
