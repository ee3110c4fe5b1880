/*
 * Creates a MainActivityViewModel from the given Koin scope, resolving its navigation use case,
 * location use case and crash tracker by type.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.main.MainActivityViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MainActivityViewModelFactory :
    (Scope, ParametersHolder) -> MainActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MainActivityViewModel =
        scope.run {
            MainActivityViewModel(
                navigationUseCase = get(parameters = null, qualifier = null),
                locationUseCase = get(parameters = null, qualifier = null),
                crashTracker = get(parameters = null, qualifier = null),
            )
        }
}
