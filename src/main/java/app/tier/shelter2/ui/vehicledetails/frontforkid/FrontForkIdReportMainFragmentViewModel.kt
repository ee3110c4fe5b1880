/*
 * Adds nothing to BaseViewModel; the tab host keeps no state.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import app.tier.shelter2.ui.base.BaseViewModel

class FrontForkIdReportMainFragmentViewModel : BaseViewModel()
