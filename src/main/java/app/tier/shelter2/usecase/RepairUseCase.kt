/*
 * Gathers the repair-screen operations: vehicle deployment, issue listing and editing through the
 * issue repository, request headers from the token provider, and local sorting and search over
 * CategoriesWithIssues. Most methods pass straight through to one collaborator, while getIssues,
 * headers, sortCategories and filterCategories reshape the result first.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.Issue.Status
import app.tier.shelter2.model.Issue.Status.CLOSED
import app.tier.shelter2.model.RepairCategory
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.Vehicle.InternalState.READY_TO_DEPLOY
import app.tier.shelter2.model.Vehicle.Model
import app.tier.shelter2.network.TokenProvider
import app.tier.shelter2.repository.IssueRepository
import app.tier.shelter2.ui.repair.RepairViewModel.CategoriesWithIssues

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.zipWith

class RepairUseCase(
    private val vehicleApiDataSource: VehicleApiDataSource,
    private val vehicleDeployUseCase: VehicleDeployUseCase,
    private val issueRepository: IssueRepository,
    private val tokenProvider: TokenProvider
) {
    fun deployVehicle(id: String): Single<Vehicle> =
        vehicleApiDataSource
            .updateVehicleState(id, READY_TO_DEPLOY)

    fun getCategories(
        model: Model
    ): Single<List<RepairCategory>> =
        issueRepository.getCategories(model)

    fun getIssues(
        vehicleId: String
    ): Single<List<Issue>> =
        issueRepository.getIssues(vehicleId)
            .map { issues ->
                issues.filter { issue -> issue.issueStatus != CLOSED }
            }

    fun addIssue(
        vehicleId: String,
        symptomId: Int,
        sparePartIdList: List<Int>
    ): Single<Issue> =
        issueRepository.addIssue(vehicleId, symptomId, sparePartIdList)

    fun setIssueStatus(
        issueId: Int,
        status: Status
    ): Single<Issue> =
        issueRepository.updateIssue(issueId, status)

    /**
     * Outfleeting is requested by moving the issue to OUTFLEETING_REQUEST status rather than
     * through a separate call.
     */
    fun requestOutfleeting(issueId: Int): Single<Issue> =
        issueRepository.updateIssue(issueId, Status.OUTFLEETING_REQUEST)

    fun removeIssue(
        issueId: Int
    ): Single<Unit> =
        issueRepository.removeIssue(issueId)

    /**
     * zipWith pairs the first auth token with the first device UID; if either lookup fails, no
     * header map is emitted and the error propagates.
     */
    fun headers(): Observable<Map<String, String>> =
        tokenProvider.getAuthToken().toObservable()
            .zipWith(
                tokenProvider
                    .getDeviceUID()
                    .toObservable()
            )
            .map { (authToken, deviceUID) ->
                mapOf(
                    "X-Auth-Token" to authToken,
                    "X-Device-ID" to deviceUID
                )
            }

    fun isDeployAvailable(vehicle: Vehicle) =
        vehicleDeployUseCase.isDeployAvailable(vehicle)

    /**
     * Sorts subcategories by name inside each category, then the categories themselves by name;
     * String ordering is case-sensitive, so "Zebra" sorts before "apple".
     */
    fun sortCategories(
        categoriesWithIssues: CategoriesWithIssues
    ): CategoriesWithIssues =
        categoriesWithIssues.copy(
            categories = categoriesWithIssues
                .categories
                .map { category ->
                    category.copy(
                        subcategories = category
                            .subcategories
                            .sortedBy { subCategory -> subCategory.name }
                    )
                }
                .sortedBy { category -> category.name }
        )

    /**
     * An empty search returns the input unchanged. Otherwise subcategories are matched by
     * case-insensitive substring, so "brake" keeps "Brakes" but not "Lights". Categories are never
     * removed, so one with no match stays with an empty subcategory list.
     */
    fun filterCategories(
        searchString: String,
        categoriesWithIssues: CategoriesWithIssues
    ) =
        if (searchString.isEmpty()) categoriesWithIssues else
            categoriesWithIssues.copy(
                categories = categoriesWithIssues
                    .categories
                    .map { category ->
                        category
                            .copy(
                                subcategories = category
                                    .subcategories
                                    .filter { subCategory -> subCategory.name.contains(searchString, true) }
                            )
                    }
            )
}
