/*
 * Backs each detail-screen input with a PublishRelay, so the UI can push clicks and issue events
 * that reach only the subscribers present at that moment.
 */
package app.tier.shelter2.ui.repair

import com.jakewharton.rxrelay2.PublishRelay

class DetailsInputRelays : RepairViewModel.DetailsInput {
    override val actionClicked = PublishRelay.create<Unit>()
    override val outfleetedClicked = PublishRelay.create<Unit>()
    override val readyToDeploy = PublishRelay.create<Unit>()
    override val addIssue = PublishRelay.create<RepairViewModel.AddIssueContext>()
    override val removeIssue = PublishRelay.create<Unit>()
    override val closeIssue = PublishRelay.create<Unit>()
}
