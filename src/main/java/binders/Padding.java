/*
 * Empty class; MainBinder stores an instance in its padding field.
 */
package binders;

public class Padding {
}
