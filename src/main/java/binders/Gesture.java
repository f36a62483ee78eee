/*
 * Empty class; MainBinder stores an instance in its gesture field.
 */
package binders;

public class Gesture {
}
