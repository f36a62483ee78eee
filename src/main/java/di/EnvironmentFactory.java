/*
 * Dagger factory that creates an Environment from an Android Context, a Network and a Config. It
 * resolves the three providers on each get() and passes them on in constructor order.
 */
package di;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;
import net.Network;

public final class EnvironmentFactory implements Factory<Environment> {
    private final Provider<Context> contextProvider;
    private final Provider<Network> networkProvider;
    private final Provider<Config> configProvider;

    /**
     * Building the factory only stores the providers; nothing is resolved until get().
     */
    public EnvironmentFactory(final Provider<Context> contextProvider,
                              final Provider<Network> networkProvider,
                              final Provider<Config> configProvider) {
        this.contextProvider = contextProvider;
        this.networkProvider = networkProvider;
        this.configProvider = configProvider;
    }

    public static EnvironmentFactory create(final Provider<Context> contextProvider,
                                            final Provider<Network> networkProvider,
                                            final Provider<Config> configProvider) {
        return new EnvironmentFactory(contextProvider, networkProvider, configProvider);
    }

    public static Environment newInstance(final Context context,
                                          final Network network,
                                          final Config config) {
        return new Environment(context, network, config);
    }

    @Override
    public Environment get() {
        // Every call produces a new Environment. The Context, Network and Config inside it are new
        // or shared according to their providers' scopes.
        return newInstance(contextProvider.get(), networkProvider.get(), configProvider.get());
    }
}
