/*
 * Immutable wrapper around a single boolean, fixed at construction.
 */
package di;

public final class BooleanValue {
    public final boolean value;

    public BooleanValue(final boolean value) {
        this.value = value;
    }
}
