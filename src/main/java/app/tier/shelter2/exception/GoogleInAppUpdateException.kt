/*
 * Exception whose optional message is null when no argument is given.
 */
package app.tier.shelter2.exception

class GoogleInAppUpdateException(message: String? = null) : Exception(message)
