/*
 * Empty class; MainBinder stores an instance in its radius field.
 */
package binders;

public class Radius {
}
