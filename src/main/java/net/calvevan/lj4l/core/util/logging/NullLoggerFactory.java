/*
 * Returns the one shared NullLogger for every name, including null, making logging a no-op.
 */
package net.calvevan.lj4l.core.util.logging;

public class NullLoggerFactory implements Lj4lLoggerFactory {
	public static final Lj4lLoggerFactory INSTANCE = new NullLoggerFactory();

	private NullLoggerFactory() {}

	@Override
	public Lj4lLogger getLogger(String name) {
		return NullLogger.INSTANCE;
	}
}
