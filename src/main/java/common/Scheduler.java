/*
 * Empty class; TaskRunner keeps an instance in its scheduler field.
 */
package common;

public class Scheduler {
}
