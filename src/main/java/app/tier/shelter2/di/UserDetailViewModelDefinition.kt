/*
 * Creates a UserDetailViewModel from three objects looked up in the Koin scope: a MechanicUseCase,
 * an AccessControlUseCase and a CrashTracker.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.userdetail.detail.UserDetailViewModel
import app.tier.shelter2.usecase.AccessControlUseCase
import app.tier.shelter2.usecase.MechanicUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UserDetailViewModelDefinition : Function2<Scope, ParametersHolder, UserDetailViewModel> {
  /**
   * The lookups run in argument order: mechanic, then access control, then crash tracker. The
   * first missing definition throws, so the lookups after it never run.
   */
  override fun invoke(scope: Scope, parameters: ParametersHolder): UserDetailViewModel = UserDetailViewModel(
      mechanicUseCase = scope.get<MechanicUseCase>(),
      accessControlUseCase = scope.get<AccessControlUseCase>(),
      crashTracker = scope.get<CrashTracker>()
  )
}
