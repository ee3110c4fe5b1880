/*
 * Holds one vehicle record with its nested enums and value types, and lets it pass through an
 * Android Parcel by hand-written code. writeToParcel writes the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order, because a Parcel stores no field
 * names. Adding, removing or reordering a field therefore means changing both methods together. A
 * nullable value is written as an int flag (0 for absent, 1 for present) followed by the value,
 * and a list is written as its size followed by its items. Enums are written by constant name and
 * rebuilt with valueOf, and timestamps go through Java serialization.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

import org.threeten.bp.OffsetDateTime

/**
 * unlocked is the only var, so it is the only field that can change after construction; every
 * other field is fixed once the vehicle is built or read from a parcel.
 */
data class Vehicle(
    val vehicleId: String,
    val vehicleCode: Int,
    val externalState: ExternalState,
    val externalStateActor: String,
    val externalStateDate: OffsetDateTime,
    val state: InternalState,
    val model: Model,
    val iotVendor: String,
    val iotId: String,
    val vin: String,
    val lastLocationUpdate: OffsetDateTime,
    val lastGsmUpdate: OffsetDateTime,
    val lastStateChange: OffsetDateTime,
    val batteryLevel: Int,
    var unlocked: Boolean,
    val location: Location,
    val licensePlate: String,
    val damageReason: DamageReason?,
    val workOrders: List<WorkOrderSummary>,
    val errors: List<IotError>,
    val warnings: List<IotError>,
    val mileage: Long,
    val maintenance: MaintenanceState,
    val frontForkId: String?,
    val lastMaintenance: LastMaintenance?,
    val rideMin: Int?,
    val helmetBox: HelmetBox?,
    val type: Type,
) : Parcelable {
    /**
     * Each write here pairs with one read in CREATOR.createFromParcel at the same position. If one
     * side shifts, every later field is read from the wrong bytes.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vehicleId)
        parcel.writeInt(vehicleCode)
        externalState.writeToParcel(parcel, flags)
        parcel.writeString(externalStateActor)
        // OffsetDateTime from threetenbp is Serializable, so it is written as a whole object and
        // cast back from readSerializable on the reading side.
        parcel.writeSerializable(externalStateDate)
        state.writeToParcel(parcel, flags)
        model.writeToParcel(parcel, flags)
        parcel.writeString(iotVendor)
        parcel.writeString(iotId)
        parcel.writeString(vin)
        parcel.writeSerializable(lastLocationUpdate)
        parcel.writeSerializable(lastGsmUpdate)
        parcel.writeSerializable(lastStateChange)
        parcel.writeInt(batteryLevel)
        // The Boolean goes in as an int, and the reader treats any nonzero value as true.
        parcel.writeInt(if (unlocked) 1 else 0)
        location.writeToParcel(parcel, flags)
        parcel.writeString(licensePlate)
        // The presence flag lets the reader know whether a DamageReason follows. For example, null
        // writes just [0], while a present reason writes [1] and then its three fields.
        when (damageReason) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                damageReason.writeToParcel(parcel, flags)
            }
        }
        // The size comes first so the reader knows how many WorkOrderSummary items to read. An
        // empty list writes only [0] and nothing after it.
        parcel.writeInt(workOrders.size)
        workOrders.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(errors.size)
        errors.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(warnings.size)
        warnings.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeLong(mileage)
        maintenance.writeToParcel(parcel, flags)
        // writeString accepts null here, and the reader uses readString without a non-null
        // assertion, so a null frontForkId survives the round trip.
        parcel.writeString(frontForkId)
        when (lastMaintenance) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                lastMaintenance.writeToParcel(parcel, flags)
            }
        }
        // rideMin is nullable, so it gets a flag. For example, null writes [0], and 15 writes [1,
        // 15].
        when (rideMin) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(rideMin)
            }
        }
        when (helmetBox) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                helmetBox.writeToParcel(parcel, flags)
            }
        }
        // type is written last, matching the last argument the reader passes to the constructor.
        type.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int = 0

    /**
     * Every constant's state string is spelled the same as its name. Parceling still uses name,
     * not state.
     */
    enum class ExternalState(val state: String) : Parcelable {
        MAINTENANCE("MAINTENANCE"),
        DECOMMISSIONED("DECOMMISSIONED"),
        OUT_OF_ORDER("OUT_OF_ORDER"),
        DAMAGED("DAMAGED"),
        ACTIVE("ACTIVE"),
        LAST_SEARCH("LAST_SEARCH"),

        TRANSPORT_CW_TO_CITY("TRANSPORT_CW_TO_CITY"),
        TRANSPORT_CITY_TO_CITY("TRANSPORT_CITY_TO_CITY"),

        TESTING("TESTING"),
        INACTIVE("INACTIVE"),
        MISSING("MISSING"),
        UPFITTING("UPFITTING"),
        LOST("LOST"),
        TO_PICKUP("TO_PICKUP"),
        BATTERY_LEVEL_LOW("BATTERY_LEVEL_LOW"),
        LOW_BATTERY("LOW_BATTERY"),
        EXTERNAL_FACTORS("EXTERNAL_FACTORS"),
        STOLEN("STOLEN"),
        PICKED_UP("PICKED_UP"),
        LEFT_IN_STREET("LEFT_IN_STREET"),
        GPS_ISSUE("GPS_ISSUE"),
        EXEMPT("EXEMPT"),
        TO_PICKUP_OP2("TO_PICKUP_OP2"),
        TO_PICKUP_OP3("TO_PICKUP_OP3"),
        LOST_DUE_TO_GPS_ISSUE("LOST_DUE_TO_GPS_ISSUE"),
        UNKNOWN("UNKNOWN");


        /**
         * Only the constant name is written, and the state string plays no part in the parcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<ExternalState> {
            override fun createFromParcel(parcel: Parcel): ExternalState {
                // valueOf needs an exact constant name, so a parcel written with a constant that
                // no longer exists makes this throw IllegalArgumentException. A null string fails
                // earlier, at the non-null assertion.
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<ExternalState?> = arrayOfNulls(size)
        }
    }

    /**
     * The state strings are lowercase and do not always follow the names; for example,
     * OUTFLEETING_REQUEST carries "outfleeting_requested". Parceling uses name, so these strings
     * do not affect it.
     */
    enum class InternalState(val state: String) : Parcelable {
        UNREGISTERED("unregistered"),
        REGISTERED("registered"),
        SCHEDULED_MAINTENANCE("scheduled_maintenance"),
        NEED_TO_REPAIR("need_to_repair"),
        OUTFLEETED("outfleeted"),
        OUTFLEETING_REQUEST("outfleeting_requested"),
        READY_TO_DEPLOY("ready_to_deploy");

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<InternalState> {
            override fun createFromParcel(parcel: Parcel): InternalState {
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<InternalState?> = arrayOfNulls(size)
        }
    }

    /**
     * model holds a code string. For ES400A_HIVE, GOGORO_V2 and UNKNOWN this string differs from
     * the constant name.
     */
    enum class Model(val model: String) : Parcelable {
        ES200B("ES200B"),
        ES200D("ES200D"),
        ES400("ES400"), // ES400A
        ES400A_HIVE("ES400A_Hive"),
        ES400B("ES400B"),
        ES400C("ES400C"),
        GOGORO_V2("GogoroV2"), // G2
        EB100("EB100"),
        EB100A("EB100A"),
        NBA200("NBA200"),
        UNKNOWN("Unknown");

        /**
         * Gives a display label that can differ from model. For example, ES400 shows "ES400A",
         * ES400A_HIVE shows "ES400A-Hive", and ES400B falls through to its model string "ES400B".
         */
        override fun toString(): String = when (this) {
            ES400 -> "ES400A"
            ES400A_HIVE -> "ES400A-Hive"
            GOGORO_V2 -> "Gogoro G2"
            else -> model
        }

        /**
         * The constant name is written, so neither toString nor model changes what the parcel
         * holds.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Model> {
            override fun createFromParcel(parcel: Parcel): Model {
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Model?> = arrayOfNulls(size)
        }
    }

    /**
     * type holds the lowercase form of each name, while the parcel uses the name itself.
     */
    enum class Type(val type: String) : Parcelable {
        ESCOOTER("escooter"),
        EMOPED("emoped"),
        EBICYCLE("ebicycle"),
        UNKNOWN("unknown");

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Type> {
            override fun createFromParcel(parcel: Parcel): Type {
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Type?> = arrayOfNulls(size)
        }
    }

    /**
     * Both flags are three-valued (true, false or unknown as null), so each one is written with
     * its own presence flag.
     */
    data class HelmetBox(
        val hasHelmet: Boolean?,
        val hasHelmetBox: Boolean?
    ) : Parcelable {
        /**
         * Each field writes a flag and then a value of 1 or 0. For example, null writes [0], true
         * writes [1, 1] and false writes [1, 0]. Both fields together take two to four ints.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            when (hasHelmet) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(if (hasHelmet) 1 else 0)
                }
            }
            when (hasHelmetBox) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(if (hasHelmetBox) 1 else 0)
                }
            }
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<HelmetBox> {
            /**
             * Kotlin evaluates constructor arguments from left to right, so the first flag and
             * value go to hasHelmet. The two conditions are written in opposite styles but both
             * treat a nonzero flag as present.
             */
            override fun createFromParcel(parcel: Parcel): HelmetBox = HelmetBox(
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
            override fun newArray(size: Int): Array<HelmetBox?> = arrayOfNulls(size)
        }
    }

    /**
     * The coordinates are plain doubles with no range check, and they are written with no presence
     * flag, so a Location is always present.
     */
    data class Location(
        val lat: Double,
        val lng: Double
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeDouble(lat)
            parcel.writeDouble(lng)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Location> {
            override fun createFromParcel(parcel: Parcel): Location {
                // The arguments are evaluated left to right, so lat is read before lng, matching
                // the write order.
                return Location(parcel.readDouble(), parcel.readDouble())
            }

            override fun newArray(size: Int): Array<Location?> = arrayOfNulls(size)
        }
    }

    /**
     * All three fields are non-null, so they are written without presence flags.
     */
    data class DamageReason(
        val reason: String,
        val reportedBy: String,
        val reportedAt: OffsetDateTime
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(reason)
            parcel.writeString(reportedBy)
            parcel.writeSerializable(reportedAt)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<DamageReason> {
            /**
             * The non-null assertions throw if a string slot holds null, which cannot happen when
             * the parcel was written by writeToParcel above.
             */
            override fun createFromParcel(parcel: Parcel): DamageReason {
                return DamageReason(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readSerializable() as OffsetDateTime
                )
            }

            override fun newArray(size: Int): Array<DamageReason?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * errorCode and errorMessage are required, while cause, solution and protection may be null.
     * All five are written as plain strings with no flags.
     */
    data class IotError(
        val errorCode: String,
        val errorMessage: String,
        val cause: String?,
        val solution: String?,
        val protection: String?
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(errorCode)
            parcel.writeString(errorMessage)
            parcel.writeString(cause)
            parcel.writeString(solution)
            parcel.writeString(protection)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<IotError> {
            /**
             * The first two reads are asserted non-null, and the last three accept null, matching
             * which constructor parameters are nullable.
             */
            override fun createFromParcel(parcel: Parcel): IotError {
                return IotError(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                )
            }

            override fun newArray(size: Int): Array<IotError?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * date has no presence flag, so it must always be present. mileage and rideMin each get a
     * flag.
     */
    data class LastMaintenance(
        val date: OffsetDateTime,
        val mileage: Long?,
        val rideMin: Int?
    ) : Parcelable {
        /**
         * date is written first, and then each nullable number follows the flag-then-value
         * pattern. For example, mileage 1200 with no rideMin writes date, [1, 1200], [0].
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(date)
            when (mileage) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeLong(mileage)
                }
            }
            when (rideMin) {
                null -> parcel.writeInt(0)
                else -> {
                    parcel.writeInt(1)
                    parcel.writeInt(rideMin)
                }
            }
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<LastMaintenance> {
            override fun createFromParcel(parcel: Parcel): LastMaintenance {
                // The readers use opposite flag checks (== 0 and != 0) but give the same result:
                // any nonzero flag means a value follows.
                return LastMaintenance(
                    parcel.readSerializable() as OffsetDateTime,
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() != 0) parcel.readInt() else null
                )
            }

            override fun newArray(size: Int): Array<LastMaintenance?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Rebuilds a Vehicle by calling the constructor with arguments in the same order that
     * writeToParcel wrote them.
     */
    companion object CREATOR : Parcelable.Creator<Vehicle> {
        override fun createFromParcel(parcel: Parcel): Vehicle {
            // The positional arguments line up with the constructor parameters in declaration
            // order, so each read lands on the field of the same position.
            return Vehicle(
                parcel.readString()!!,
                parcel.readInt(),
                ExternalState.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readSerializable() as OffsetDateTime,
                InternalState.CREATOR.createFromParcel(parcel),
                Model.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as OffsetDateTime,
                parcel.readSerializable() as OffsetDateTime,
                parcel.readSerializable() as OffsetDateTime,
                parcel.readInt(),
                parcel.readInt() != 0,
                Location.createFromParcel(parcel),
                parcel.readString()!!,
                when (parcel.readInt()) {
                    // Any nonzero flag is taken to mean a DamageReason follows, not only 1.
                    0 -> null
                    else -> DamageReason.createFromParcel(parcel)
                },
                mutableListOf<WorkOrderSummary>().apply {
                    val size = parcel.readInt()
                    repeat(size) {
                        // Each item is rebuilt by WorkOrderSummary.CREATOR, which has to read
                        // exactly what the item's own writeToParcel wrote, or the reads after it
                        // become misaligned.
                        add(WorkOrderSummary.CREATOR.createFromParcel(parcel))
                    }
                },
                mutableListOf<IotError>().apply {
                    // errors and then warnings use the same size-then-items format. Nothing in the
                    // parcel tells them apart, so their order must match the writer.
                    val size = parcel.readInt()
                    repeat(size) {
                        add(IotError.createFromParcel(parcel))
                    }
                },
                mutableListOf<IotError>().apply {
                    val size = parcel.readInt()
                    repeat(size) {
                        add(IotError.createFromParcel(parcel))
                    }
                },
                parcel.readLong(),
                MaintenanceState.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                when (parcel.readInt()) {
                    0 -> null
                    else -> LastMaintenance.createFromParcel(parcel)
                },
                when (parcel.readInt()) {
                    // A present flag is followed by the ride minutes as an int.
                    0 -> null
                    else -> parcel.readInt()
                },
                when (parcel.readInt()) {
                    0 -> null
                    else -> HelmetBox.createFromParcel(parcel)
                },
                Type.createFromParcel(parcel)
            )
        }

        /**
         * Returns an array of nulls with the given size, as Parcelable.Creator expects for typed
         * arrays.
         */
        override fun newArray(size: Int): Array<Vehicle?> {
            return arrayOfNulls(size)
        }
    }


}
