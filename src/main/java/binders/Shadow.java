/*
 * Empty class; MainBinder stores an instance in its shadow field.
 */
package binders;

public class Shadow {
}
