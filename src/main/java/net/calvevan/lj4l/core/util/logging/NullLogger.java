/*
 * Discards everything: no level is ever enabled, so supplier-based calls never build messages.
 */
package net.calvevan.lj4l.core.util.logging;

public class NullLogger implements Lj4lLogger {
	public static final Lj4lLogger INSTANCE = new NullLogger();

	private NullLogger() {}

	@Override
	public boolean isEnabled(LogLevel level) {
		return false;
	}

	@Override
	public void logWithLevel(LogLevel level, String message, Throwable t) {}
}
