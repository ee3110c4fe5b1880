/*
 * Creates a VehicleDetailsMainFragmentViewModel from the given Koin scope. Three use cases and the
 * crash tracker are resolved by type, and the context comes from androidContext().
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VehicleDetailsMainFragmentViewModelFactory :
    (Scope, ParametersHolder) -> VehicleDetailsMainFragmentViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): VehicleDetailsMainFragmentViewModel =
        scope.run {
            VehicleDetailsMainFragmentViewModel(
                vehicleDetailsUseCase = get(parameters = null, qualifier = null),
                autoUnlockUseCase = get(parameters = null, qualifier = null),
                maintenanceUseCase = get(parameters = null, qualifier = null),
                context = androidContext(),
                crashTracker = get(parameters = null, qualifier = null),
            )
        }
}
