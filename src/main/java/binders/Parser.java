/*
 * Empty class; DataLoader holds an instance in its parser field.
 */
package binders;

public class Parser {
}
