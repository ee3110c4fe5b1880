/*
 * Payload-free exception whose message is null and which has no properties.
 */
package app.tier.shelter2.exception

class NoBatteryDamagesException : Exception()
