/*
 * Empty class; RepositoryHolder wraps a single instance of it.
 */
package data;

public class Repository {
}
