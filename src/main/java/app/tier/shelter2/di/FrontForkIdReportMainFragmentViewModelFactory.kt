/*
 * Gives Koin a FrontForkIdReportMainFragmentViewModel through the Scope-plus-parameters definition
 * shape; the view model has no constructor arguments, so each call simply constructs a new
 * instance.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportMainFragmentViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FrontForkIdReportMainFragmentViewModelFactory : Function2<Scope, ParametersHolder, FrontForkIdReportMainFragmentViewModel> {

    override operator fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder

    ): FrontForkIdReportMainFragmentViewModel = FrontForkIdReportMainFragmentViewModel()

}
