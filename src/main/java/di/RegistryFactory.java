/*
 * Dependency-free Dagger factory for Registry. A single lazily created factory instance is shared,
 * while each get() returns a fresh Registry.
 */
package di;

import dagger.internal.Factory;

public final class RegistryFactory implements Factory<Registry> {
    private static final class Holder {
        private static final RegistryFactory INSTANCE = new RegistryFactory();
    }

    public static RegistryFactory getInstance() {
        return RegistryFactory.Holder.INSTANCE;
    }

    public static Registry newInstance() {
        return new Registry();
    }

    @Override
    public Registry get() {
        return newInstance();
    }
}
