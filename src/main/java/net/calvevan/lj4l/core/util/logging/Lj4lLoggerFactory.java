/*
 * Supplies a logger for a name; the manager delegates every lookup here.
 */
package net.calvevan.lj4l.core.util.logging;

public interface Lj4lLoggerFactory {
	Lj4lLogger getLogger(String loggerName);
}
