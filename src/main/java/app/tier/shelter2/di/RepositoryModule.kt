/*
 * Registers Koin factories for the repositories, so each injection builds a new instance, with
 * every get() resolving a constructor argument by its type from the Koin graph.
 */
package app.tier.shelter2.di

import app.tier.shelter2.repository.IssueRepository
import app.tier.shelter2.repository.MaintenanceRepository
import app.tier.shelter2.repository.MechanicRepository
import app.tier.shelter2.repository.UserRepository
import org.koin.dsl.module

val repositoryModule = module {
  factory {
    UserRepository(get(), get())
  }

  factory {
    MechanicRepository(get())
  }

  factory {
    IssueRepository(get(), get(), get())
  }

  factory {
    MaintenanceRepository(
      get(),
      get(),
      get()
    )
  }
}
