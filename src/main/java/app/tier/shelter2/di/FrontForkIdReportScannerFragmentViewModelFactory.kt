/*
 * Creates the front fork ID scanner view model for Koin, resolving the same two dependency types
 * as the input screen's factory from the scope it is invoked on.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportScannerFragmentViewModel
import app.tier.shelter2.usecase.FrontForkIdUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FrontForkIdReportScannerFragmentViewModelFactory : Function2<Scope, ParametersHolder, FrontForkIdReportScannerFragmentViewModel> {

    /**
     * Lookup order follows the constructor: use case first, crash tracker second; swapping them
     * would not compile, since each get is typed to its parameter.
     */
    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): FrontForkIdReportScannerFragmentViewModel = FrontForkIdReportScannerFragmentViewModel(
        scope.get<FrontForkIdUseCase>(),
        scope.get<CrashTracker>()
    )

}
