/*
 * An empty class with no fields or methods, built only through its implicit constructor.
 */
package visibility;

public class Visibility {
}
