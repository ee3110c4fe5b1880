/*
 * Exception type without message or fields, matched by class alone.
 */
package app.tier.shelter2.exception

class SignInException : Exception()
