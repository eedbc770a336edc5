/*
 * Holds one static factory, initially the null factory, and routes each getLogger overload through
 * it, reducing objects to classes and classes to names.
 */
package net.calvevan.lj4l.core.util.logging;

public class Lj4lLoggerManager {
	private static Lj4lLoggerFactory factory = NullLoggerFactory.INSTANCE;

	private Lj4lLoggerManager() {}

	public static final void setFactory(Lj4lLoggerFactory factory) {
		Lj4lLoggerManager.factory = factory;
	}

	public static Lj4lLogger getLogger(Object obj) {
		// A null object becomes a null name passed on to the factory.
		final Class<?> clazz = (obj == null) ? null : obj.getClass();
		return getLogger(clazz);
	}

	public static Lj4lLogger getLogger(Class<?> clazz) {
		final String name = (clazz == null) ? null : clazz.getName();
		return getLogger(name);
	}

	public static Lj4lLogger getLogger(final String name) {
		return factory.getLogger(name);
	}
}
