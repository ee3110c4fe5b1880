/*
 * Gathers the six Koin modules into one list to load together.
 */
package app.tier.shelter2.di

val shelterModuleList = listOf(
  appModule,
  dataSourceModule,
  repositoryModule,
  retrofitModule,
  useCaseModule,
  viewModelModule
)
