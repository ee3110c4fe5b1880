/*
 * Reads and changes mechanic accounts through the mechanic data source. Listing is scoped to the
 * current user's active warehouse, which is loaded from the user repository first.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.MechanicApiDataSource
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.repository.UserRepository
import io.reactivex.Single
import javax.inject.Inject

class AccessControlUseCase
@Inject constructor(
    private val mechanicSource: MechanicApiDataSource,
    private val userRepository: UserRepository
) {

    // Loads the signed-in user and picks the warehouse whose id equals activeWarehouseId. Only
    // then does it request that warehouse's mechanics.
    fun getMechanics(): Single<List<ShelterUser>> =
        userRepository.getUser().flatMap { user ->
            user.warehouses.find { it.id == user.activeWarehouseId }?.let { warehouse ->
                mechanicSource.getMechanics(warehouse)
            }
        }

    // Reads the mechanic first so the update can resend its current name, email and first
    // warehouse id unchanged, with only the state set to SUSPENDED. The mechanic needs at least
    // one warehouse for warehouses[0].
    fun suspendMechanic(id: Int): Single<ShelterUser> =
        mechanicSource.getMechanic(id)
            .flatMap { user ->
                mechanicSource.updateMechanic(
                    user.id,
                    user.fullName,
                    user.warehouses[0].id,
                    user.email,
                    ShelterUser.State.SUSPENDED,
                    0
                )
            }

    fun deleteMechanic(id: Int): Single<Boolean> =
        mechanicSource.deleteMechanic(id)

}
