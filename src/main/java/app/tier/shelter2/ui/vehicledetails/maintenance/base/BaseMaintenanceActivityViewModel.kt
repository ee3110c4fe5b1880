/*
 * Shares maintenance lookup across the maintenance flow's view models. onViewCreated invalidates
 * the use case cache after the base class hook runs. getMaintenance unwraps the Optional from the
 * use case, turning an absent maintenance into an empty Observable.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.base

import androidx.annotation.CallSuper

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.Optional

import io.reactivex.Observable

/**
 * [BaseViewModel] for the Maintenance flow
 */
open class BaseMaintenanceActivityViewModel(private val useCase: MaintenanceUseCase) :
  BaseViewModel() {

  @CallSuper
  override fun onViewCreated() {
    super.onViewCreated()
    // Subclasses that override onViewCreated must call super, as @CallSuper requires, or this
    // invalidation is skipped.
    useCase.invalidateCache()
  }

  /**
   * @return Observable that emits nothing if maintenance not found otherwise the maintenance
   */
  protected fun getMaintenance(vehicleId: String): Observable<Maintenance> =
      useCase
          .getMaintenance(vehicleId)
          .flatMap {
            // Any value other than Optional.Some yields an empty Observable, which completes
            // without emitting, so subscribers see no item at all.
            when (it) {
              is Optional.Some -> Observable.just(it.value)
              else -> Observable.empty()
            }
          }
}
