/*
 * Empty class; MainBinder stores an instance in its divider field.
 */
package binders;

public class Divider {
}
