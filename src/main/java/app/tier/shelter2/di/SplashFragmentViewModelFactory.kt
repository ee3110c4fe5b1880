/*
 * Creates a SplashFragmentViewModel from the given Koin scope. Three dependencies are resolved by
 * type, and the Android context comes from the Koin application.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.splash.SplashFragmentViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SplashFragmentViewModelFactory :
    (Scope, ParametersHolder) -> SplashFragmentViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SplashFragmentViewModel =
        scope.run {
            SplashFragmentViewModel(
                splashUseCase = get(parameters = null, qualifier = null),
                locationUseCase = get(parameters = null, qualifier = null),
                context = androidContext(),
                crashTracker = get(parameters = null, qualifier = null),
            )
        }
}
