/*
 * Resolves VehicleDetailsMainFragmentViewModel from the stored Koin scope with the given qualifier
 * and parameters each time it is invoked.
 */
package app.tier.shelter2.ui.vehicledetails

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

internal class VehicleDetailsInfoViewModelProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any> {
    override fun invoke(): Any = scope.get<VehicleDetailsMainFragmentViewModel>(qualifier, parameters)
}
