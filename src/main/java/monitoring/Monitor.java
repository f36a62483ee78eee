/*
 * Empty class; MonitorPair holds two instances of it.
 */
package monitoring;

public class Monitor {
}
