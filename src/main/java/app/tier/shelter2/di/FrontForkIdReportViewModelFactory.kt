/*
 * Gives Koin a FrontForkIdReportViewModel in definition form; the constructor takes nothing, so
 * every call yields a new instance.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FrontForkIdReportViewModelFactory : Function2<Scope, ParametersHolder, FrontForkIdReportViewModel> {

    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): FrontForkIdReportViewModel = FrontForkIdReportViewModel()

}
