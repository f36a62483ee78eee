/*
 * Immutable pairing of Settings with a DataLoader; it loads nothing itself.
 */
package di;

public final class SettingsLoader {
    public final Settings settings;
    public final DataLoader dataLoader;

    public SettingsLoader(final Settings settings, final DataLoader dataLoader) {
        this.settings = settings;
        this.dataLoader = dataLoader;
    }
}
