/*
 * Declares a view model that adds no members to BaseViewModel.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import app.tier.shelter2.ui.base.BaseViewModel

class FrontForkIdReportViewModel : BaseViewModel() {
}
