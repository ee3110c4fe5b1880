/*
 * Registers VehicleDetailsMainFragmentViewModel as a scoped definition, built by
 * VehicleDetailsMainFragmentViewModelFactory the first time it is requested within each scope
 * instance.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel
import org.koin.dsl.ScopeDSL

internal object VehicleDetailsMainFragmentScopeDefinition :
    (ScopeDSL) -> Unit {
    override fun invoke(scopeDsl: ScopeDSL) {
        scopeDsl.run {
            scoped<VehicleDetailsMainFragmentViewModel>(definition = VehicleDetailsMainFragmentViewModelFactory)
        }
    }
}
