/*
 * Holds the detail-screen outputs as relays. Each BehaviorRelay replays its latest value to any
 * new subscriber, starting from the default set here. Each PublishRelay delivers one-shot
 * commands, such as dialogs and screen changes, only to current subscribers.
 */
package app.tier.shelter2.ui.repair

import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.RepairSubcategory
import app.tier.shelter2.model.Symptom
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.utils.Optional

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

class DetailsOutputRelays : RepairViewModel.DetailsOutput {
    override val issuesStatus = BehaviorRelay.createDefault<Issue.Status>(Issue.Status.CLOSED)
    override val showDeployConfirmationDialog = PublishRelay.create<Unit>()
    override val showVehicleDetails = PublishRelay.create<Unit>()
    override val loading = BehaviorRelay.createDefault<RepairViewModel.LoadType>(RepairViewModel.LoadType.None)
    override val showSymptomSelection = PublishRelay.create<RepairSubcategory>()
    /**
     * The default goes to each new subscriber at once, before any symptom has been pushed.
     */
    override val symptom: BehaviorRelay<Optional<Symptom>> =
        BehaviorRelay.createDefault<Optional<Symptom>>(Optional.ofNullable(null))
    override val showFrontForkIdReportActivity = PublishRelay.create<Vehicle>()
    override val showCloseIssueConfirmationDialog = PublishRelay.create<Unit>()
}
