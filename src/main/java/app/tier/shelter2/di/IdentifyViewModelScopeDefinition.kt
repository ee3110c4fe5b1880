// Module.saveMapping is internal to Koin; this definition registers through it directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.tier.shelter2.di

import app.tier.shelter2.ui.identify.IdentifyViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.indexKey
import org.koin.core.instance.ScopedInstanceFactory
import org.koin.dsl.ScopeDSL

/**
 * Has the ScopeDSL.() -> Unit shape Koin uses for scope blocks, so applying it inside a scope
 * declaration adds IdentifyViewModel to that scope without the DSL's scoped helper.
 */
@OptIn(KoinInternalApi::class)
object IdentifyViewModelScopeDefinition : Function1<ScopeDSL, Unit> {

    override operator fun invoke(

        scope: ScopeDSL

    ) {
        // Registers IdentifyViewModel as a scoped definition of this scope
        val definition = BeanDefinition(
            scope.scopeQualifier,
            IdentifyViewModel::class,
            null,
            IdentifyViewModelScopedFactory,
            Kind.Scoped,
            emptyList()
        )
        // The key uses the same null qualifier and scope qualifier as the definition above, so a
        // lookup of IdentifyViewModel in this scope finds this entry.
        val mapping = indexKey(definition.primaryType, null, scope.scopeQualifier)
        // ScopedInstanceFactory keeps one instance per scope instance, built on first request
        // through IdentifyViewModelScopedFactory and reused until that scope closes.
        val factory = ScopedInstanceFactory(definition)
        scope.module.saveMapping(mapping, factory)
    }

}
