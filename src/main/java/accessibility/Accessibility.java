/*
 * Empty marker class; MainBinder keeps one in its accessibility field.
 */
package accessibility;

public class Accessibility {
}
