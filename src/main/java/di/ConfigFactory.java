/*
 * Dagger factory for Config with no dependencies, so one shared factory instance is enough.
 */
package di;

import dagger.internal.Factory;

public final class ConfigFactory implements Factory<Config> {
    /**
     * The holder class is initialized on the first getInstance() call. The JVM's class
     * initialization therefore creates the singleton lazily and only once.
     */
    private static final class Holder {
        private static final ConfigFactory INSTANCE = new ConfigFactory();
    }

    public static ConfigFactory getInstance() {
        return ConfigFactory.Holder.INSTANCE;
    }

    public static Config newInstance() {
        return new Config();
    }

    @Override
    public Config get() {
        // Each call still returns a new Config.
        return newInstance();
    }
}
