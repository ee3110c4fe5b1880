/*
 * Creates the front fork ID input view model in Koin's definition shape (Scope plus parameters),
 * so it can be registered wherever Koin expects a definition lambda.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportInputFragmentViewModel
import app.tier.shelter2.usecase.FrontForkIdUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FrontForkIdReportInputFragmentViewModelFactory : Function2<Scope, ParametersHolder, FrontForkIdReportInputFragmentViewModel> {

    /**
     * Dependencies are passed by position, so the order of these lookups must match the view
     * model's constructor; a type with no binding in the scope makes Koin's get fail.
     */
    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): FrontForkIdReportInputFragmentViewModel = FrontForkIdReportInputFragmentViewModel(
        scope.get<FrontForkIdUseCase>(),
        scope.get<CrashTracker>()
    )

}
