/*
 * Injects MyApplication's workerInjector field. Each injectMembers call gets a
 * DispatchingAndroidInjector of Worker from the Provider passed to create and writes it through
 * injectWorkerInjector. That static method can also be called with a ready value, with no provider
 * involved.
 */
package ua.com.brivemex.md2genemulator;

import androidx.work.Worker;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MyApplication_MembersInjector implements MembersInjector<MyApplication> {
  private final Provider<DispatchingAndroidInjector<Worker>> workerInjectorProvider;

  public MyApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Worker>> workerInjectorProvider) {
    this.workerInjectorProvider = workerInjectorProvider;
  }

  public static MembersInjector<MyApplication> create(
      Provider<DispatchingAndroidInjector<Worker>> workerInjectorProvider) {
    return new MyApplication_MembersInjector(workerInjectorProvider);
  }

  @Override
  public void injectMembers(MyApplication instance) {
    // The provider is queried on every injection, so each call may hand over whatever instance the
    // provider yields at that moment.
    injectWorkerInjector(instance, workerInjectorProvider.get());
  }

  public static void injectWorkerInjector(MyApplication instance,
      DispatchingAndroidInjector<Worker> workerInjector) {
    instance.workerInjector = workerInjector;
  }
}
