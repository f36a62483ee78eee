/*
 * Immutable holder that groups a Storage, a RequestQueue, a Clock and a Parser so they travel as
 * one object; the constructor stores each reference as given, with no null checks.
 */
package di;

import binders.Parser;
import common.Clock;
import common.RequestQueue;
import common.Storage;

public final class DataLoader {
    public final Storage storage;
    public final RequestQueue requestQueue;
    public final Clock clock;
    public final Parser parser;

    public DataLoader(final Storage storage, final RequestQueue requestQueue, final Clock clock, final Parser parser) {
        this.storage = storage;
        this.requestQueue = requestQueue;
        this.clock = clock;
        this.parser = parser;
    }
}
