/*
 * Dagger factory that combines an Android Context with ResourceOptions into a new ResourceResolver
 * on every get().
 */
package di;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ResourceResolverFactory implements Factory<ResourceResolver> {
    private final Provider<Context> contextProvider;
    private final Provider<ResourceOptions> optionsProvider;

    /**
     * The providers are kept unresolved, so the Context and options are looked up only when a
     * resolver is requested.
     */
    public ResourceResolverFactory(final Provider<Context> contextProvider,
                                   final Provider<ResourceOptions> optionsProvider) {
        this.contextProvider = contextProvider;
        this.optionsProvider = optionsProvider;
    }

    public static ResourceResolverFactory create(final Provider<Context> contextProvider,
                                                 final Provider<ResourceOptions> optionsProvider) {
        return new ResourceResolverFactory(contextProvider, optionsProvider);
    }

    public static ResourceResolver newInstance(final Context context, final ResourceOptions options) {
        return new ResourceResolver(context, options);
    }

    @Override
    public ResourceResolver get() {
        // The Context is resolved before the options. An exception from either provider escapes
        // get(), and then no resolver is created.
        return newInstance(this.contextProvider.get(), this.optionsProvider.get());
    }
}
