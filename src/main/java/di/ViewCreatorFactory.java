package di;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ViewCreatorFactory implements Factory<ViewCreator> {
    private final Provider<Environment> firstProvider;

    private final Provider<MainBinder> secondProvider;

    public ViewCreatorFactory(final Provider<Environment> firstProvider,
                              final Provider<MainBinder> secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    public static ViewCreatorFactory create(final Provider<Environment> firstProvider,
                                            final Provider<MainBinder> secondProvider) {
        return new ViewCreatorFactory(firstProvider, secondProvider);
    }

    public static ViewCreator newInstance(final Environment first, final MainBinder second) {
        return new ViewCreator(first, second);
    }

    @Override
    public ViewCreator get() {
        // Environment is fetched before MainBinder because arguments are evaluated left to right.
        // A new ViewCreator is built on every call.
        return newInstance(firstProvider.get(), secondProvider.get());
    }
}
