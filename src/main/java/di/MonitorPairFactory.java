/*
 * Dagger factory that builds a MonitorPair from two Monitor providers and resolves both on each
 * get().
 */
package di;

import monitoring.Monitor;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class MonitorPairFactory implements Factory<MonitorPair> {
    /**
     * Both providers have the same type, so the compiler cannot tell them apart. Swapping them in
     * the constructor or in create() silently swaps the two monitors in the pair.
     */
    private final Provider<Monitor> firstProvider;
    private final Provider<Monitor> secondProvider;

    public MonitorPairFactory(final Provider<Monitor> firstProvider,
                              final Provider<Monitor> secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    public static MonitorPairFactory create(final Provider<Monitor> firstProvider,
                                            final Provider<Monitor> secondProvider) {
        return new MonitorPairFactory(firstProvider, secondProvider);
    }

    public static MonitorPair newInstance(final Monitor first,
                                          final Monitor second) {
        return new MonitorPair(first, second);
    }

    @Override
    public MonitorPair get() {
        // first is resolved before second.
        return newInstance(this.firstProvider.get(), this.secondProvider.get());
    }
}
