package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedManualCheck3FragmentViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MopedManualCheck3FragmentViewModelDefinition :
    Function2<Scope, ParametersHolder, MopedManualCheck3FragmentViewModel> {
  /**
   * Named arguments bind by parameter name, so renaming useCase or crashTracker in the
   * constructor breaks this call.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): MopedManualCheck3FragmentViewModel =
      MopedManualCheck3FragmentViewModel(
      useCase = scope.get<MaintenanceUseCase>(),
      crashTracker = scope.get<CrashTracker>()
  )
}
