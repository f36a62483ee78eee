/*
 * Empty class; DataLoader keeps an instance in its storage field.
 */
package common;

public class Storage {
}
