/*
 * Dagger-style members injector for FragmentOnboardPage. The constructor or create keeps a
 * Repository provider. injectMembers takes one Repository from that provider and writes it
 * straight into the fragment's repository field through the static injectRepository.
 */
package ua.com.brivemex.build;

import dagger.MembersInjector;

import javax.inject.Provider;

import ua.com.brivemex.md2genemulator.data.repository.Repository;

/**
 * Dagger members injector that assigns FragmentOnboardPage's package-private repository field.
 */
public final class FragmentOnboardPage_MembersInjector implements MembersInjector<FragmentOnboardPage> {
  private final Provider<Repository> repositoryProvider;

  public FragmentOnboardPage_MembersInjector(Provider<Repository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<FragmentOnboardPage> create(Provider<Repository> repositoryProvider) {
    return new FragmentOnboardPage_MembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(FragmentOnboardPage instance) {
    // Calls get() on each injection, so what each fragment receives depends on how the provider
    // was built.
    injectRepository(instance, repositoryProvider.get());
  }

  public static void injectRepository(FragmentOnboardPage instance, Repository repository) {
    instance.repository = repository;
  }
}
