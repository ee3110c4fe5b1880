/*
 * Exposes the web view's ready signal as a relay the UI pushes into.
 */
package app.tier.shelter2.ui.repair

import com.jakewharton.rxrelay2.PublishRelay

class WebInputRelays : RepairViewModel.WebInput {
    override val ready = PublishRelay.create<Unit>()
}
