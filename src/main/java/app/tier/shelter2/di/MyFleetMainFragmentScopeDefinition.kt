/*
 * Registers MyFleetMainFragmentViewModel as a scoped definition, so each scope instance builds one
 * view model with MyFleetMainFragmentViewModelScopedFactory and reuses it.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.myfleet.MyFleetMainFragmentViewModel
import org.koin.dsl.ScopeDSL

internal object MyFleetMainFragmentScopeDefinition :
    (ScopeDSL) -> Unit {
    override fun invoke(scopeDsl: ScopeDSL) {
        scopeDsl.run {
            scoped<MyFleetMainFragmentViewModel>(definition = MyFleetMainFragmentViewModelScopedFactory)
        }
    }
}
