/*
 * A list header holding an expiration key, item count and priority flag.
 */
package app.tier.shelter2.model

data class SectionHeader(
        val expirationKey: Int,
        val itemCount: Int,
        val isHighPriority: Boolean = false
) : MechanicListItem()
