/*
 * Payload-free exception that leaves its message null.
 */
package app.tier.shelter2.exception

class TokenInvalidException : Exception()
