// Module.saveMapping is internal to Koin; this definition registers through it directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.tier.shelter2.di

import app.tier.shelter2.ui.insights.InsightsMainFragmentViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.indexKey
import org.koin.core.instance.ScopedInstanceFactory
import org.koin.dsl.ScopeDSL

/**
 * Has the ScopeDSL.() -> Unit shape of a Koin scope block; applying it inside a scope declaration
 * registers InsightsMainFragmentViewModel there as a scoped entry.
 */
@OptIn(KoinInternalApi::class)
object InsightsMainFragmentViewModelScopeDefinition : Function1<ScopeDSL, Unit> {

    override operator fun invoke(

        scope: ScopeDSL

    ) {
        // Registers InsightsMainFragmentViewModel as a scoped definition of this scope
        val definition = BeanDefinition(
            scope.scopeQualifier,
            InsightsMainFragmentViewModel::class,
            null,
            InsightsMainFragmentViewModelScopedFactory,
            Kind.Scoped,
            emptyList()
        )
        // The key is built from the primary type, no qualifier and the scope's qualifier, the same
        // values as the definition, so requests for this view model in this scope resolve here.
        val mapping = indexKey(definition.primaryType, null, scope.scopeQualifier)
        // Wrapping the definition in a ScopedInstanceFactory means one view model per scope
        // instance, created lazily by InsightsMainFragmentViewModelScopedFactory.
        val factory = ScopedInstanceFactory(definition)
        scope.module.saveMapping(mapping, factory)
    }

}
