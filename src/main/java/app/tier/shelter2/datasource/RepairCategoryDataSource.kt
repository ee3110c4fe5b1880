/*
 * Keeps the last saved repair category list in memory for later reads through a Maybe.
 */
package app.tier.shelter2.datasource

import app.tier.shelter2.model.VehicleRepairCategories
import app.tier.shelter2.utils.valueToMaybe

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Maybe

class RepairCategoryDataSource {

  /**
   * Holds only the latest list; each save replaces it, and nothing outlives this instance.
   */
  private val categoryCache = BehaviorRelay.create<List<VehicleRepairCategories>>()

  fun saveCategories(categories: List<VehicleRepairCategories>) {
    categoryCache.accept(categories)
  }

  fun getCategories(): Maybe<List<VehicleRepairCategories>> {
    return categoryCache.valueToMaybe()
  }

}
