/*
 * Gives Koin a UserDetailActivityViewModel in definition form; the constructor takes no arguments,
 * so each call returns a new instance.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.userdetail.UserDetailActivityViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object UserDetailActivityViewModelFactory : Function2<Scope, ParametersHolder, UserDetailActivityViewModel> {

    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): UserDetailActivityViewModel = UserDetailActivityViewModel()

}
