/*
 * Passes user fetching and device-id updates straight through to the user repository, each
 * returning a Single with the resulting user.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.repository.UserRepository
import io.reactivex.Single
import javax.inject.Inject

class AuthenticationUseCase @Inject constructor(private val userRepository: UserRepository) {

    fun fetchUser(): Single<ShelterUser> = userRepository.fetchUser()

    fun updateDeviceId(): Single<ShelterUser> = userRepository.updateDeviceId()

}
