/*
 * Empty class; MainBinder stores an instance in its sizer field.
 */
package binders;

public class Sizer {
}
