/*
 * Maps role strings in JSON to ShelterUser.Role constants and back through each constant's role
 * field.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.ShelterUser

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class ShelterUserRoleAdapter {

    @FromJson
    fun fromJson(role: String): ShelterUser.Role {
        // An unknown role throws JsonDataException, which fails the whole decode rather than
        // giving null.
        val roleInstance = ShelterUser.Role.values().find { it.role == role }
        return roleInstance ?: throw JsonDataException("Unknown role: $role")
    }

    @ToJson
    fun toJson(role: ShelterUser.Role): String = role.role
}
