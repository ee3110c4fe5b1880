/*
 * Holds no state of its own and only inherits from BaseViewModel.
 */
package app.tier.shelter2.ui.userdetail

import app.tier.shelter2.ui.base.BaseViewModel

class UserDetailActivityViewModel : BaseViewModel()
