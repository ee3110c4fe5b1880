/*
 * Plain exception type with a null message and no fields.
 */
package app.tier.shelter2.exception

class InvalidEmailException : Exception()
