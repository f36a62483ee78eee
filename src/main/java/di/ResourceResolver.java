/*
 * Immutable pairing of a Context with ResourceOptions; it resolves nothing itself.
 */
package di;

import android.content.Context;

public final class ResourceResolver {
    public final Context context;
    public final ResourceOptions options;

    public ResourceResolver(final Context context, final ResourceOptions options) {
        this.context = context;
        this.options = options;
    }
}
