/*
 * Dagger factory that pairs a Settings object with a DataLoader in a new SettingsLoader, resolving
 * both providers on each get().
 */
package di;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class SettingsLoaderFactory implements Factory<SettingsLoader> {
    private final Provider<Settings> settingsProvider;
    private final Provider<DataLoader> dataLoaderProvider;

    /**
     * Storing the providers defers creating the Settings and the DataLoader until get(); the
     * factory itself holds no built objects.
     */
    public SettingsLoaderFactory(final Provider<Settings> settingsProvider,
                                 final Provider<DataLoader> dataLoaderProvider) {
        this.settingsProvider = settingsProvider;
        this.dataLoaderProvider = dataLoaderProvider;
    }

    public static SettingsLoaderFactory create(final Provider<Settings> settingsProvider,
                                               final Provider<DataLoader> dataLoaderProvider) {
        return new SettingsLoaderFactory(settingsProvider, dataLoaderProvider);
    }

    /**
     * Builds a SettingsLoader from objects the caller already holds, using the same argument order
     * as get().
     */
    public static SettingsLoader newInstance(final Settings settings, final DataLoader dataLoader) {
        return new SettingsLoader(settings, dataLoader);
    }

    @Override
    public SettingsLoader get() {
        return newInstance(settingsProvider.get(), dataLoaderProvider.get());
    }
}
