/*
 * Immutable holder of an Android Context, a Network and a Config, each stored as given without
 * null checks.
 */
package di;

import android.content.Context;
import net.Network;

public final class Environment {
    public final Context context;
    public final Network network;
    public final Config config;

    public Environment(final Context context, final Network network, final Config config) {
        this.context = context;
        this.network = network;
        this.config = config;
    }
}
