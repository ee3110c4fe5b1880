/*
 * Picks the vehicle list for a pipeline state. The exhaustive when makes any new state fail to
 * compile until it is mapped.
 */
package app.tier.shelter2.utils

import app.tier.shelter2.model.FleetInsights
import app.tier.shelter2.model.VehicleInsight
import app.tier.shelter2.ui.myfleet.MyFleetListFragment.PipelineState

fun FleetInsights.getFleetByPipelineState(pipelineState: PipelineState): List<VehicleInsight> {
    return when (pipelineState) {
        PipelineState.REGISTERED_VEHICLES -> registered
        PipelineState.VEHICLES_IN_REPAIR -> inRepair
        PipelineState.VEHICLES_READY_TO_DEPLOY -> readyToDeploy
    }
}
