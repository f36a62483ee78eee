/*
 * Immutable pair of Monitor references, first and second, stored as given.
 */
package di;

import monitoring.Monitor;

public final class MonitorPair {
    public final Monitor first;
    public final Monitor second;

    public MonitorPair(final Monitor first, final Monitor second) {
        this.first = first;
        this.second = second;
    }
}
