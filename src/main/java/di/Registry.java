/*
 * Empty final class with no fields or methods declared.
 */
package di;

public final class Registry {
}
