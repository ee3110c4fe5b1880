/*
 * Registers RepairViewModel as scoped, built by RepairViewModelFactory once per scope instance and
 * shared within it.
 */
package app.tier.shelter2.di

import app.tier.shelter2.ui.repair.RepairViewModel
import org.koin.dsl.ScopeDSL

internal object RepairScopeDefinition :
    (ScopeDSL) -> Unit {
    override fun invoke(scopeDsl: ScopeDSL) {
        scopeDsl.run {
            scoped<RepairViewModel>(definition = RepairViewModelFactory)
        }
    }
}
