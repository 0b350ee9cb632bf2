package ua.com.brivemex.md2genemulator.di;

import dagger.Component;
import ua.com.brivemex.build.FragmentOnboardPage;
import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel;

/**
 * Injects the Repository into the classes that ask for it.
 */
@Component(modules = RepositoryModule.class)
public interface ModelComponent {
    void inject(FragmentGameViewModel viewModel);

    void inject(FragmentOnboardPage page);
}
