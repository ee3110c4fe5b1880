/*
 * Supplies repair categories and vehicle issues. Categories are read from the local category
 * source and fetched from the API only when nothing is stored there. Issue operations go straight
 * to the API. Category data arrives grouped per vehicle model: getCategories picks out one model's
 * group, while getAllCategories flattens every group into one list and merges categories that
 * share an id.
 */
package app.tier.shelter2.repository

import app.tier.shelter2.datasource.IssueApiDataSource
import app.tier.shelter2.datasource.RepairCategoryDataSource
import app.tier.shelter2.exception.NoIssuesRegisteredException
import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.RepairCategory
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.VehicleRepairCategories
import app.tier.shelter2.utils.crashtracker.CrashTracker
import io.reactivex.Single

class IssueRepository(
    private val issueApiDataSource: IssueApiDataSource,
    private val repairCategoryDataSource: RepairCategoryDataSource,
    private val crashTracker: CrashTracker
) {

    /**
     * The API result is passed to saveCategories only on success, so that later reads of the local
     * source can find it.
     */
    fun fetchCategories(): Single<List<VehicleRepairCategories>> {
        return issueApiDataSource.getCategories()
            .doOnSuccess { repairCategoryDataSource.saveCategories(it) }
    }

    /**
     * Because of switchIfEmpty, fetchCategories is subscribed only when the local source completes
     * without a value.
     */
    fun getCategories(model: Vehicle.Model): Single<List<RepairCategory>> {
        return repairCategoryDataSource.getCategories()
            .switchIfEmpty(fetchCategories())
            .map { categories ->
                categories
                    .find { it.vehicleModel == model }
                    ?.categories ?: run {
                    // A model with no group is reported to the crash tracker but not propagated,
                    // so callers get an empty list instead of an error.
                    crashTracker.recordException(NoIssuesRegisteredException(model))
                    listOf<RepairCategory>()
                }
            }
    }

    fun getAllCategories(): Single<List<RepairCategory>> {
        return repairCategoryDataSource.getCategories()
            .switchIfEmpty(fetchCategories())
            .map { merge(it) }
    }
    // Get all categories regardless of model
    private fun merge(vehicleCategories: List<VehicleRepairCategories>): MutableList<RepairCategory> {
        // Flattens the groups in order, so a category shared by several models appears once per
        // model before the duplicates are merged.
        val merged = mutableListOf<RepairCategory>()
        vehicleCategories.forEach {
            merged += it.categories
        }

        val res = mutableListOf<RepairCategory>()
        merged.forEach {
            // When the id is already in the list, the old entry is removed and the merged entry is
            // added at the end. Example: A(x), B(y), A(z) becomes [B(y), A(x+z)], so the output
            // order can differ from the order of first appearance.
            if (res.map { it.id }.contains(it.id)) {
                val existing = res.first { category -> category.id == it.id }
                val rest = res.filterNot { category -> category.id == it.id }
                res.clear()
                res.addAll(rest)
                res.add(mergeCategories(existing, it))
            } else {
                res.add(it)
            }
        }

        return res
    }

    private fun mergeCategories(c1: RepairCategory, c2: RepairCategory):
            RepairCategory {
        // Keeps the first category's id and name. Subcategories are concatenated without removing
        // duplicates, so a subcategory listed under two models appears twice.
        return RepairCategory(c1.id, c1.name, c1.subcategories + c2.subcategories)
    }

    /**
     * Issue reads and writes are passed straight to the API and are not cached here.
     */
    fun getIssues(vehicleId: String): Single<List<Issue>> {
        return issueApiDataSource.getIssues(vehicleId)
    }

    fun addIssue(
        vehicleId: String,
        symptomId: Int,
        sparePartIdList: List<Int>
    ): Single<Issue> {
        return issueApiDataSource.addIssue(
            vehicleId,
            symptomId,
            sparePartIdList
        )
    }

    fun updateIssue(
        issueId: Int,
        status: Issue.Status
    ): Single<Issue> {
        return issueApiDataSource.updateIssue(issueId, status)
    }

    fun removeIssue(issueId: Int) = issueApiDataSource.removeIssue(issueId)
}
