/*
 * Declares one call for reporting a throwable, with the not-found flag defaulting to false.
 */
package app.tier.shelter2.utils.crashtracker

interface CrashTracker {
    fun recordException(throwable: Throwable, ignoreHttpNotFoundException: Boolean = false)
}
