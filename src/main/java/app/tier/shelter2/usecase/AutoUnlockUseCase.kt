/*
 * Decides whether to unlock automatically: only when the auto-unlock preference is on and the
 * caller says it is not already unlocked.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.datasource.UserPreferencesDataSource
import javax.inject.Inject

class AutoUnlockUseCase @Inject constructor(
    private val userPreferencesDataSource: UserPreferencesDataSource
) {
    fun shouldUnlockAutomatically(alreadyUnlocked: Boolean): Boolean {
        return userPreferencesDataSource.autoUnlock && !alreadyUnlocked
    }
}
