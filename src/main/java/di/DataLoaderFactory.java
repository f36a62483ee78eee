/*
 * Dagger factory that builds a DataLoader from a Storage, a RequestQueue, a Clock and a Parser. It
 * pulls each of the four from its own provider at the moment get() is called. create() wraps the
 * four providers, while newInstance() takes values that are already resolved. Both paths pass
 * arguments in the order of the DataLoader constructor.
 */
package di;

import common.Clock;
import common.RequestQueue;
import common.Storage;
import dagger.internal.Factory;
import javax.inject.Provider;
import binders.Parser;

public final class DataLoaderFactory implements Factory<DataLoader> {
    private final Provider<Storage> storageProvider;

    private final Provider<RequestQueue> requestQueueProvider;

    private final Provider<Clock> clockProvider;

    private final Provider<Parser> parserProvider;

    /**
     * The providers are stored unresolved, so no dependency is created until get() runs. Whether
     * repeated get() calls share a Storage or any other object depends on each provider's own
     * scope.
     */
    public DataLoaderFactory(final Provider<Storage> storageProvider,
                             final Provider<RequestQueue> requestQueueProvider,
                             final Provider<Clock> clockProvider,
                             final Provider<Parser> parserProvider) {
        this.storageProvider = storageProvider;
        this.requestQueueProvider = requestQueueProvider;
        this.clockProvider = clockProvider;
        this.parserProvider = parserProvider;
    }

    public static DataLoaderFactory create(final Provider<Storage> storageProvider,
                                           final Provider<RequestQueue> requestQueueProvider,
                                           final Provider<Clock> clockProvider,
                                           final Provider<Parser> parserProvider) {
        return new DataLoaderFactory(storageProvider, requestQueueProvider, clockProvider, parserProvider);
    }

    public static DataLoader newInstance(Storage storage,
                                         RequestQueue requestQueue,
                                         Clock clock,
                                         Parser parser) {
        return new DataLoader(storage, requestQueue, clock, parser);
    }

    @Override
    public DataLoader get() {
        // Storage is resolved first and Parser last. An exception from any provider escapes get(),
        // and then no DataLoader is built.
        return newInstance(storageProvider.get(), requestQueueProvider.get(), clockProvider.get(), parserProvider.get());
    }
}
