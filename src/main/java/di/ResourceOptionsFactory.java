/*
 * Dagger factory for ResourceOptions that needs no dependencies. getInstance() returns one shared
 * factory, created through the nested holder class on first use, and every get() builds a new
 * ResourceOptions.
 */
package di;

import dagger.internal.Factory;

public final class ResourceOptionsFactory implements Factory<ResourceOptions> {
    private static final class Holder {
        private static final ResourceOptionsFactory INSTANCE = new ResourceOptionsFactory();
    }

    public static ResourceOptionsFactory getInstance() {
        return ResourceOptionsFactory.Holder.INSTANCE;
    }

    public static ResourceOptions newInstance() {
        return new ResourceOptions();
    }

    @Override
    public ResourceOptions get() {
        return newInstance();
    }
}
