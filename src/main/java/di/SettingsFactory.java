/*
 * Dagger factory for Settings with no inputs. It shares one factory through the lazily initialized
 * holder, and each get() yields a new Settings.
 */
package di;

import dagger.internal.Factory;

public final class SettingsFactory implements Factory<Settings> {
    private static final class Holder {
        private static final SettingsFactory INSTANCE = new SettingsFactory();
    }

    public static SettingsFactory getInstance() {
        return SettingsFactory.Holder.INSTANCE;
    }

    public static Settings newInstance() {
        return new Settings();
    }

    @Override
    public Settings get() {
        return newInstance();
    }
}
