/*
 * Produces a Repository for injection by delegating to RepositoryModule.repository with a Context
 * and a GamesDatabase. The get method resolves both providers and calls the static repository
 * method. That method passes the module's result through Preconditions.checkNotNullFromProvides,
 * so a null return fails at once rather than being injected. The constructor and create only store
 * the module and the two providers.
 */
package ua.com.brivemex.md2genemulator.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.data.repository.Repository;

public final class RepositoryModule_RepositoryFactory implements Factory<Repository> {
  private final RepositoryModule module;

  private final Provider<Context> contextProvider;

  private final Provider<GamesDatabase> gdbProvider;

  public RepositoryModule_RepositoryFactory(RepositoryModule module,
      Provider<Context> contextProvider, Provider<GamesDatabase> gdbProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gdbProvider = gdbProvider;
  }

  @Override
  public Repository get() {
    // Both providers are read again on every call, so each get asks the module for a Repository
    // anew.
    return repository(module, contextProvider.get(), gdbProvider.get());
  }

  public static RepositoryModule_RepositoryFactory create(RepositoryModule module,
      Provider<Context> contextProvider, Provider<GamesDatabase> gdbProvider) {
    return new RepositoryModule_RepositoryFactory(module, contextProvider, gdbProvider);
  }

  public static Repository repository(RepositoryModule instance, Context context,
      GamesDatabase gdb) {
    return Preconditions.checkNotNullFromProvides(instance.repository(context, gdb));
  }
}
