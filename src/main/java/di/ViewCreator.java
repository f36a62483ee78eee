/*
 * Immutable pairing of an Environment with a MainBinder; it creates nothing itself.
 */
package di;

public final class ViewCreator {
    public final Environment environment;
    public final MainBinder mainBinder;

    public ViewCreator(final Environment environment, final MainBinder mainBinder) {
        this.environment = environment;
        this.mainBinder = mainBinder;
    }
}
