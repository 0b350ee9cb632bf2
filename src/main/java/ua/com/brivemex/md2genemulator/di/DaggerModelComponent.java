/*
 * Implements ModelComponent by calling the RepositoryModule methods in dependency order each time
 * a Repository is needed: the context first, then the database built from it, then the repository
 * built from both. create() makes the one module instance the component keeps. Both inject methods
 * hand a freshly provided Repository to the target's generated member injector.
 */
package ua.com.brivemex.md2genemulator.di;

import android.content.Context;

import dagger.internal.Preconditions;

import ua.com.brivemex.build.FragmentOnboardPage;
import ua.com.brivemex.build.FragmentOnboardPage_MembersInjector;
import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel;
import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel_MembersInjector;

/**
 * ModelComponent as Dagger builds it: no binding is scoped, so each injection asks the module
 * anew.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerModelComponent implements ModelComponent {
  private final RepositoryModule repositoryModule;

  private DaggerModelComponent(RepositoryModule repositoryModuleParam) {
    this.repositoryModule = repositoryModuleParam;
  }

  public static ModelComponent create() {
    return new DaggerModelComponent(new RepositoryModule());
  }

  private Context context() {
    // checkNotNullFromProvides throws a NullPointerException when the @Provides method returns
    // null, so a missing application instance fails here rather than at first use.
    return Preconditions.checkNotNullFromProvides(repositoryModule.context());
  }

  private GamesDatabase gamesDatabase() {
    return Preconditions.checkNotNullFromProvides(repositoryModule.gamesDatabase(context()));
  }

  private Repository repository() {
    // Nothing is cached in this component, so context and database are fetched from the module
    // again on every injection.
    return RepositoryModule_RepositoryFactory.repository(repositoryModule, context(), gamesDatabase());
  }

  @Override
  public void inject(FragmentGameViewModel viewModel) {
    FragmentGameViewModel_MembersInjector.injectRepository(viewModel, repository());
  }

  @Override
  public void inject(FragmentOnboardPage page) {
    FragmentOnboardPage_MembersInjector.injectRepository(page, repository());
  }
}
