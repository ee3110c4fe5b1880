/*
 * Throwable Exception subclass with no message or additional fields.
 */
package app.tier.shelter2.exception

class IssueNotFoundError : Exception()
