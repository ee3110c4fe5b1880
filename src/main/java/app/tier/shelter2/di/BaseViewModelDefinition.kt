/*
 * Builds a BaseViewModel with its no-argument constructor each time it is invoked, and takes
 * nothing from the Koin scope.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.base.BaseViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BaseViewModelDefinition : Function2<Scope, ParametersHolder, BaseViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): BaseViewModel = BaseViewModel(
  )
}
