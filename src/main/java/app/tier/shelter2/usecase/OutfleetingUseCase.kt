/*
 * Lists outfleeting requests for the user's active warehouse and sends accept or reject decisions.
 * Each request is enriched with category and subcategory names and its symptom by resolveIssue.
 * The enriched list is then paired with the current user, whose active warehouse name selects
 * which requests are kept.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.OutfleetingRequestApiDataSource
import app.tier.shelter2.datasource.OutfleetingRequestApiDataSource.OutfleetingRequestStateResponse
import app.tier.shelter2.model.OutfleetingRequest
import app.tier.shelter2.model.OutfleetingRequestWrapper
import app.tier.shelter2.repository.IssueRepository
import app.tier.shelter2.repository.UserRepository

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.withLatestFrom

class OutfleetingUseCase(
    private val userRepository: UserRepository,
    private val outfleetingDataSource: OutfleetingRequestApiDataSource,
    private val issueRepository: IssueRepository
) {
    fun getOutfleetingRequests():
        Observable<Pair<String, List<OutfleetingRequestWrapper>>> =
        outfleetingDataSource.getOutfleetingRequests()
            .toObservable()
            .flatMapIterable { responses ->
                responses
            }
            .flatMap { request ->
                resolveIssue(request)
                    .toObservable()
            }
            .toList()
            .toObservable()
            .withLatestFrom(userRepository.getUser().toObservable())
            .map { (requests, user) ->
                val warehouseName = user.warehouses
                    .find { it.id == user.activeWarehouseId }?.name ?: ""
                Pair(
                    warehouseName,
                    requests
                        .filter { it.request.warehouseName == warehouseName }
                )
            }

    /**
     * Loads all categories once per request and walks category, then subcategory inside that
     * category, then symptom inside that subcategory. A miss at any level leaves the later levels
     * unresolved, giving empty names and a null symptom.
     */
    private fun resolveIssue(request: OutfleetingRequest):
        Single<OutfleetingRequestWrapper> =
        issueRepository.getAllCategories()
            .map { categories ->
                val category = categories
                    .find { category -> category.id == request.issueCategoryId }
                val subcategory = category
                    ?.subcategories
                    ?.find { subcategory -> subcategory.id == request.issueSubcategoryId }
                val symptom = subcategory
                    ?.vehicleSymptoms
                    ?.find { symptom -> symptom.id == request.vehicleSymptomId }
                OutfleetingRequestWrapper(
                    request,
                    category?.name ?: "",
                    subcategory?.name ?: "",
                    symptom
                )
            }

    fun acceptRequest(id: Int): Single<OutfleetingRequestStateResponse> {
        return outfleetingDataSource.updateRequestState(id, true)
    }

    fun rejectRequest(id: Int): Single<OutfleetingRequestStateResponse> {
        return outfleetingDataSource.updateRequestState(id, false)
    }
}
