/*
 * Empty class; MainBinder stores one as its binder field.
 */
package binders;

public class Binder {
}
