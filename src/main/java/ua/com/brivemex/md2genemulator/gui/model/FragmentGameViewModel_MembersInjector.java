/*
 * Dagger members injector for FragmentGameViewModel: it holds a Provider of Repository and, on
 * each injectMembers call, takes one value from it and assigns it to the view model's
 * package-visible repository field.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import dagger.MembersInjector;

import javax.inject.Provider;

import ua.com.brivemex.md2genemulator.data.repository.Repository;

public final class FragmentGameViewModel_MembersInjector implements MembersInjector<FragmentGameViewModel> {
  private final Provider<Repository> repositoryProvider;

  public FragmentGameViewModel_MembersInjector(Provider<Repository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<FragmentGameViewModel> create(
      Provider<Repository> repositoryProvider) {
    return new FragmentGameViewModel_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(FragmentGameViewModel instance) {
    // Calls get() once per injection, so each instance receives whatever the provider returns at
    // that moment.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(FragmentGameViewModel instance, Repository repository) {
    instance.repository = repository;
  }
}
