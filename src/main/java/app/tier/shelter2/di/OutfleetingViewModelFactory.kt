/*
 * Builds an OutfleetingViewModel for Koin by pulling its use case, event bus and crash tracker
 * from the given scope. The supplied parameters are not read.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.outfleeting.OutfleetingViewModel
import app.tier.shelter2.usecase.OutfleetingUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object OutfleetingViewModelFactory :
        (Scope, ParametersHolder) -> OutfleetingViewModel {

    /**
     * Each call resolves fresh lookups from the scope it is handed, so it returns whatever
     * instances that scope binds.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): OutfleetingViewModel =
            OutfleetingViewModel(
                    scope.get<OutfleetingUseCase>(),
                    scope.get<EventBus>(),
                    scope.get<CrashTracker>()
            )
}
