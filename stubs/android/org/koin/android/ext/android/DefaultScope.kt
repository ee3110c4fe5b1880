// Stand-in for Koin's getDefaultScope()/defaultScope, which no served Koin has: the default scope
// is Koin's root scope, on Koin's public API.
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import org.koin.core.scope.Scope

@JvmName("rootScopeOf")
fun ComponentCallbacks.getDefaultScope(): Scope = getKoin().getScope(ROOT_SCOPE_ID)

val ComponentCallbacks.defaultScope: Scope
    get() = getDefaultScope()

private const val ROOT_SCOPE_ID = "_root_"
