/*
 * Empty class; MainBinder stores an instance in its typography field.
 */
package binders;

public class Typography {
}
