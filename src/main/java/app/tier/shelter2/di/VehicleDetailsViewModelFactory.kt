/*
 * Creates a VehicleDetailsViewModel through its no-argument constructor, so the Koin scope and
 * parameters passed in are not used.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.VehicleDetailsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VehicleDetailsViewModelFactory :
    (Scope, ParametersHolder) -> VehicleDetailsViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): VehicleDetailsViewModel =
        scope.run {
            VehicleDetailsViewModel(
            )
        }
}
