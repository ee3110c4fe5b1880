package app.tier.shelter2.di

import app.tier.shelter2.network.MoshiProvider
import app.tier.shelter2.network.RetrofitConfig
import app.tier.shelter2.network.RetrofitManager
import app.tier.shelter2.network.TokenProvider
import org.koin.dsl.module

val retrofitModule = module {
  single {
    MoshiProvider.buildMoshi(get())
  }

  single {
    RetrofitConfig(
      get(),
      get(),
      TokenProvider.DataSource(get(), get()),
      // A system property points the app at another backend, such as the stub server in runs here.
      System.getProperty("shelter.backend.url") ?: "https://backend.example"
    )
  }

  single {
    // Single, so create() runs once and every injection shares the resulting instance.
    RetrofitManager(get()).create()
  }
}
