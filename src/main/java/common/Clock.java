/*
 * Empty class; DataLoader keeps an instance in its clock field.
 */
package common;

public class Clock {
}
