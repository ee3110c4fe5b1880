/*
 * Exception that carries a name property while its message stays null.
 */
package app.tier.shelter2.exception

class InvalidIssueException(val name: String) : Exception()
