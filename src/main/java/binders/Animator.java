/*
 * Empty class; MainBinder stores an instance in its animator field.
 */
package binders;

public class Animator {
}
