/*
 * Dagger factory that wraps the Boolean from its provider in a new BooleanValue on every get().
 * newInstance() does the same wrapping from a plain boolean.
 */
package di;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class BooleanFactory implements Factory<BooleanValue> {
    private final Provider<Boolean> booleanProvider;

    public BooleanFactory(final Provider<Boolean> booleanProvider) {
        this.booleanProvider = booleanProvider;
    }

    public static BooleanFactory create(final Provider<Boolean> booleanProvider) {
        return new BooleanFactory(booleanProvider);
    }

    public static BooleanValue newInstance(final boolean value) {
        return new BooleanValue(value);
    }

    @Override
    public BooleanValue get() {
        // The Boolean is unboxed for newInstance, so a provider returning null makes this throw
        // NullPointerException.
        return newInstance(this.booleanProvider.get());
    }
}
