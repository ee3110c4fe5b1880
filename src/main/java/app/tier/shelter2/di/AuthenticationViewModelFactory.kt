/*
 * Creates an AuthenticationViewModel from the Koin scope it is given, resolving both constructor
 * dependencies by type.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.authentication.AuthenticationViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AuthenticationViewModelFactory :
    (Scope, ParametersHolder) -> AuthenticationViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AuthenticationViewModel =
        scope.run {
            AuthenticationViewModel(
                firebaseAuth = get(),
                authUseCase = get(parameters = null, qualifier = null),
            )
        }
}
