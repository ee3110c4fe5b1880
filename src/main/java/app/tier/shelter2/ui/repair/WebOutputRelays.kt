/*
 * Publishes header maps to current subscribers only, so late subscribers miss earlier maps.
 */
package app.tier.shelter2.ui.repair

import com.jakewharton.rxrelay2.PublishRelay

class WebOutputRelays : RepairViewModel.WebOutput {
    override val headers = PublishRelay.create<Map<String, String>>()
}
