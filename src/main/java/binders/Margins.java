/*
 * Empty class; MainBinder stores an instance in its margins field.
 */
package binders;

public class Margins {
}
