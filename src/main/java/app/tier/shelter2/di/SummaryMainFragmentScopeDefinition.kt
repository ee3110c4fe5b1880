/*
 * Registers SummaryMainFragmentViewModel as a scoped definition in the given scope DSL, built by
 * SummaryMainFragmentViewModelFactory once per scope instance.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.maintenance.SummaryMainFragmentViewModel
import org.koin.dsl.ScopeDSL

internal object SummaryMainFragmentScopeDefinition :
    (ScopeDSL) -> Unit {
    override fun invoke(scopeDsl: ScopeDSL) {
        scopeDsl.run {
            scoped<SummaryMainFragmentViewModel>(definition = SummaryMainFragmentViewModelFactory)
        }
    }
}
