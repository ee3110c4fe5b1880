/*
 * Exception with no payload, so catch blocks can tell it apart only by type.
 */
package app.tier.shelter2.exception

class SuspiciousRecipientException : Exception()
