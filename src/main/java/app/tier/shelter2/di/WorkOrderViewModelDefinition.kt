/*
 * Creates a WorkOrderViewModel from a WorkOrderUseCase and a CrashTracker. Both are looked up in
 * the Koin scope passed to invoke.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.workorder.WorkOrderViewModel
import app.tier.shelter2.usecase.WorkOrderUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WorkOrderViewModelDefinition : Function2<Scope, ParametersHolder, WorkOrderViewModel> {
  /**
   * The WorkOrderUseCase is resolved before the CrashTracker. If either lookup fails, it throws
   * and no view model is built.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): WorkOrderViewModel = WorkOrderViewModel(
      useCase = scope.get<WorkOrderUseCase>(),
      crashTracker = scope.get<CrashTracker>()
  )
}
