/*
 * Exception type with no payload, recognised purely by its class.
 */
package app.tier.shelter2.exception

class LocationUnavailableException : Exception()
