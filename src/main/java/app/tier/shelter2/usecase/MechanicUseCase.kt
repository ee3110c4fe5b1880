/*
 * Forwards mechanic lookup, creation and updates to the mechanic repository and reads the current
 * user from the user repository, with no logic of its own.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.repository.MechanicRepository
import app.tier.shelter2.repository.UserRepository

class MechanicUseCase(private val mechanicRepository: MechanicRepository,
                      private val userRepository: UserRepository) {

    fun getMrUser() = userRepository.getUser()
    fun getMechanic(id: Int) = mechanicRepository.getMechanic(id)
    fun updateMechanic(id: Int, name: String, warehouseId: Int, email: String, status: ShelterUser.State, duration: Int) =
        mechanicRepository.updateMechanic(id, name, warehouseId, email, status, duration)

    /**
     * Unlike updateMechanic, takes no id or status, so assigning both is left to the repository.
     */
    fun addMechanic(name: String, warehouseId: Int, email: String, duration: Int) =
        mechanicRepository.addMechanic(name, warehouseId, email, duration)
}
