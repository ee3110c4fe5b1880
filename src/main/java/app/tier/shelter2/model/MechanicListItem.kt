/*
 * Sealed base with no members; its subclasses must share its module and package, which makes when
 * over them exhaustive.
 */
package app.tier.shelter2.model

sealed class MechanicListItem
