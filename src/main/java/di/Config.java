/*
 * Empty final class; Environment and MainBinder each hold one.
 */
package di;

public final class Config {
}
