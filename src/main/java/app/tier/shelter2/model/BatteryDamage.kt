/*
 * Value object pairing an integer id with a name, compared on both.
 */
package app.tier.shelter2.model

data class BatteryDamage(
        val batteryDamageId: Int,
        val name: String
)
