/*
 * Dagger factory that builds a ViewCreator from an Environment and a MainBinder, resolving both
 * providers on each get(). Its two inputs are the types that EnvironmentFactory and
 * MainBinderFactory build.
 */
package di;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ViewCreatorFactory implements Factory<ViewCreator> {
    private final Provider<Environment> environmentProvider;

    private final Provider<MainBinder> mainBinderProvider;

    public ViewCreatorFactory(final Provider<Environment> environmentProvider,
                              final Provider<MainBinder> mainBinderProvider) {
        this.environmentProvider = environmentProvider;
        this.mainBinderProvider = mainBinderProvider;
    }

    public static ViewCreatorFactory create(final Provider<Environment> environmentProvider,
                                            final Provider<MainBinder> mainBinderProvider) {
        return new ViewCreatorFactory(environmentProvider, mainBinderProvider);
    }

    public static ViewCreator newInstance(final Environment environment, final MainBinder mainBinder) {
        return new ViewCreator(environment, mainBinder);
    }

    @Override
    public ViewCreator get() {
        // The Environment is resolved before the MainBinder, and each call returns a new
        // ViewCreator.
        return newInstance(environmentProvider.get(), mainBinderProvider.get());
    }
}
