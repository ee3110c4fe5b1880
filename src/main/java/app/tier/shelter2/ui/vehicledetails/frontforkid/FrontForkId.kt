/*
 * Splits a front fork id string into a type prefix and the rest, and toString joins them back, so
 * parsing and then printing returns the input.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

data class FrontForkId(val type: String, val secondPartOfId: String) {
    override fun toString(): String {
        return type + secondPartOfId
    }

    companion object {
        const val FRONT_FORK_ID_TYPE_QC = "QC-107121"
        const val FRONT_FORK_ID_TYPE_CT = "CT"
        const val FRONT_FORK_ID_TYPE_YIY = "YIY"

        /**
         * CT and YIY are matched by prefix, so "CT12345" gives type "CT" and "12345". Any other
         * input is cut at the length of the QC type without checking that it starts with it, and a
         * shorter input throws StringIndexOutOfBoundsException.
         */
        fun fromString(frontForkId: String): FrontForkId {
            return if (frontForkId.startsWith(FRONT_FORK_ID_TYPE_CT))
                FrontForkId(
                    frontForkId.substring(0, FRONT_FORK_ID_TYPE_CT.length),
                    frontForkId.substring(FRONT_FORK_ID_TYPE_CT.length)
                )
            else if (frontForkId.startsWith(FRONT_FORK_ID_TYPE_YIY))
                FrontForkId(
                        frontForkId.substring(0, FRONT_FORK_ID_TYPE_YIY.length),
                        frontForkId.substring(FRONT_FORK_ID_TYPE_YIY.length)
                )
            else
                FrontForkId(
                    frontForkId.substring(0, FRONT_FORK_ID_TYPE_QC.length),
                    frontForkId.substring(FRONT_FORK_ID_TYPE_QC.length)
                )
        }
    }
}
