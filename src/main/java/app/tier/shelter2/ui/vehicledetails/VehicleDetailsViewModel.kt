/*
 * Declares an empty view model that adds nothing to BaseViewModel.
 */
package app.tier.shelter2.ui.vehicledetails

import app.tier.shelter2.ui.base.BaseViewModel

class VehicleDetailsViewModel : BaseViewModel() {
}
