/*
 * Exception with no message or extra data, identified by its class.
 */
package app.tier.shelter2.exception

class HardwareIdConflictException : Exception()
