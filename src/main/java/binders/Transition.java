/*
 * Empty class; MainBinder stores an instance in its transition field.
 */
package binders;

public class Transition {
}
