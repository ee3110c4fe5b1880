/*
 * Supplies the startup checks: login state and the initial category fetch.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.model.VehicleRepairCategories
import app.tier.shelter2.repository.IssueRepository
import app.tier.shelter2.repository.UserRepository
import app.tier.shelter2.utils.crashtracker.CrashTracker

import io.reactivex.Single

class SplashUseCase(
    private val userRepository: UserRepository,
    private val issueRepository: IssueRepository,
    private val crashTracker: CrashTracker
) {

    /**
     * Refreshes the user before asking for login state; any error along the way is reported to the
     * crash tracker and becomes false, so this Single does not fail.
     */
    fun isLoggedIn(): Single<Boolean> {
        return userRepository.fetchUser()
            .flatMap {
                userRepository.isLoggedIn()
            }.doOnError {
            crashTracker.recordException(it)
        }.onErrorReturn {
            false
        }
    }

    fun fetchCategories(): Single<List<VehicleRepairCategories>> {
        return issueRepository.fetchCategories()
    }
}
