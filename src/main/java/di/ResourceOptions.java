/*
 * Empty final class; ResourceResolver holds one in its options field.
 */
package di;

public final class ResourceOptions {
}
