/*
 * Describes a user with their warehouses, role, status and access times, and writes it to and
 * reads it from a Parcel in one fixed field order. Role and State are themselves parcelable enums,
 * and the companion exposes lists of roles for callers.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.threeten.bp.OffsetDateTime

data class ShelterUser(
        val id: Int,
        val fullName: String,
        val email: String,
        val warehouses: List<Warehouse>,
        val role: Role?,
        val status: State,
        val accessExpiry: OffsetDateTime?,
        var activeWarehouseId: Int,
        val lastAccess: OffsetDateTime?
) : MechanicListItem(), Parcelable {

        /**
         * Reads the fields in the order writeToParcel writes them. The int before the role is a
         * presence flag where 0 means no role, and the two timestamps travel as Serializable
         * values that may be null.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            mutableListOf<Warehouse>().apply {
                val warehouseCount = parcel.readInt()
                repeat(warehouseCount) {
                    add(Warehouse.CREATOR.createFromParcel(parcel))
                }
            },
            // Enums are parcelled by their constant name
            if (parcel.readInt() == 0) null else Role.valueOf(parcel.readString()!!),
            State.valueOf(parcel.readString()!!),
            parcel.readSerializable() as OffsetDateTime?,
            parcel.readInt(),
            parcel.readSerializable() as OffsetDateTime?
    )

    @Parcelize
    enum class Role(val role: String) : Parcelable {
        MECHANIC("mechanic"),
        MR_MANAGER("mr_manager"),
        ADMIN("admin"),
        SUPER_ADMIN("super_admin")
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(fullName)
        parcel.writeString(email)
        parcel.writeInt(warehouses.size)
        warehouses.forEach { it.writeToParcel(parcel, flags) }
        // The flag lets the reader tell a missing role from a present one before it reads any role
        // data.
        if (role == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            role.writeToParcel(parcel, flags)
        }
        status.writeToParcel(parcel, flags)
        parcel.writeSerializable(accessExpiry)
        parcel.writeInt(activeWarehouseId)
        parcel.writeSerializable(lastAccess)
    }

    override fun describeContents() = 0

    @Parcelize
    enum class State(val state: String) : Parcelable {
        ACTIVE("active"),

        @Suppress("unused")
        SUSPENDED("suspended"),
        PENDING("pending")
    }

    companion object {
        val allRoles = Role.values().toList()
        /**
         * Holds every role except MECHANIC, in declaration order: MR_MANAGER, ADMIN, SUPER_ADMIN.
         */
        val nonMechanicRoles = allRoles - Role.MECHANIC

        @JvmField
        val CREATOR: Parcelable.Creator<ShelterUser> = object : Parcelable.Creator<ShelterUser> {
            override fun createFromParcel(parcel: Parcel) = ShelterUser(parcel)

            override fun newArray(size: Int) = arrayOfNulls<ShelterUser>(size)
        }
    }
}
