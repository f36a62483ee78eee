/*
 * Empty class; MainBinder stores an instance in its scroller field.
 */
package binders;

public class Scroller {
}
