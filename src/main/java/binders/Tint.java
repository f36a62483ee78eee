/*
 * Empty class; MainBinder stores an instance in its tint field.
 */
package binders;

public class Tint {
}
