/*
 * Builds the hardware ID update dialog's view model in Koin's definition shape, pulling a
 * HardwareIdUseCase and a CrashTracker from the calling scope.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.hardwareid.HardwareIdUpdateDialogFragmentViewModel
import app.tier.shelter2.usecase.HardwareIdUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object HardwareIdUpdateDialogFragmentViewModelFactory :
    Function2<Scope, ParametersHolder, HardwareIdUpdateDialogFragmentViewModel> {

    /**
     * Both dependencies come from the scope passed in, so the same bindings must be reachable from
     * wherever this definition is registered.
     */
    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): HardwareIdUpdateDialogFragmentViewModel = HardwareIdUpdateDialogFragmentViewModel(
        scope.get<HardwareIdUseCase>(),
        scope.get<CrashTracker>()
    )

}
