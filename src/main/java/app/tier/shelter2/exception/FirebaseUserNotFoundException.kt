/*
 * Exception with no message or fields, told apart only by its type.
 */
package app.tier.shelter2.exception

class FirebaseUserNotFoundException : Exception()
