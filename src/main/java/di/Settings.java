/*
 * Empty final class; SettingsLoader keeps one in its settings field.
 */
package di;

public final class Settings {
}
