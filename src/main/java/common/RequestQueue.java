/*
 * Empty class; DataLoader keeps an instance in its requestQueue field.
 */
package common;

public class RequestQueue {
}
