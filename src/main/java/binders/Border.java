/*
 * Empty class; MainBinder stores an instance in its border field.
 */
package binders;

public class Border {
}
