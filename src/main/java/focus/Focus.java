/*
 * Empty class; MainBinder stores one in its focus field.
 */
package focus;

public class Focus {
}
