/*
 * Reads the current user and stores the active warehouse by handing only its id to the user
 * repository.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.model.Warehouse
import app.tier.shelter2.repository.UserRepository

class NavigationUseCase(private val userRepository: UserRepository) {

    fun getUser() = userRepository.getUser()

    fun setActiveWarehouse(warehouse: Warehouse) =
        userRepository.setActiveWarehouse(warehouse.id)
}
