/*
 * Defines a logging facade with an enabled check and two message methods per level. Every level
 * method funnels into logWithLevel, which asks isEnabled first and only then evaluates the message
 * supplier. It turns that result into text with String.valueOf and hands it to the single abstract
 * string method. An implementation therefore supplies just isEnabled and that string method.
 */
package net.calvevan.lj4l.core.util.logging;

import java.util.function.Supplier;

public interface Lj4lLogger {
	public static enum LogLevel {
		TRACE, DEBUG, INFO, WARN, ERROR, FATAL
	}

	// Trace logging
	default boolean isTraceEnabled() {
		return isEnabled(LogLevel.TRACE);
	}

	/**
	 * Passes a null throwable, so the one-argument forms log a message with no attached exception.
	 */
	default void trace(Supplier<Object> msgSupplier) {
		trace(msgSupplier, null);
	}

	default void trace(Supplier<Object> msgSupplier, Throwable t) {
		logWithLevel(LogLevel.TRACE, msgSupplier, t);
	}

	// Debug logging
	default boolean isDebugEnabled() {
		return isEnabled(LogLevel.DEBUG);
	}

	default void debug(Supplier<Object> msgSupplier) {
		debug(msgSupplier, null);
	}

	default void debug(Supplier<Object> msgSupplier, Throwable t) {
		logWithLevel(LogLevel.DEBUG, msgSupplier, t);
	}

	// Info logging
	default boolean isInfoEnabled() {
		return isEnabled(LogLevel.INFO);
	}

	default void info(Supplier<Object> msgSupplier) {
		info(msgSupplier, null);
	}

	default void info(Supplier<Object> msgSupplier, Throwable t) {
		logWithLevel(LogLevel.INFO, msgSupplier, t);
	}

	// Warn logging
	default boolean isWarnEnabled() {
		return isEnabled(LogLevel.WARN);
	}

	default void warn(Supplier<Object> msgSupplier) {
		warn(msgSupplier, null);
	}

	default void warn(Supplier<Object> msgSupplier, Throwable t) {
		logWithLevel(LogLevel.WARN, msgSupplier, t);
	}

	// Error logging
	default boolean isErrorEnabled() {
		return isEnabled(LogLevel.ERROR);
	}

	default void error(Supplier<Object> msgSupplier) {
		error(msgSupplier, null);
	}

	default void error(Supplier<Object> msgSupplier, Throwable t) {
		logWithLevel(LogLevel.ERROR, msgSupplier, t);
	}

	// Fatal logging
	default boolean isFatalEnabled() {
		return isEnabled(LogLevel.FATAL);
	}

	default void fatal(Supplier<Object> msgSupplier) {
		fatal(msgSupplier, null);
	}

	default void fatal(Supplier<Object> msgSupplier, Throwable t) {
		logWithLevel(LogLevel.FATAL, msgSupplier, t);
	}

	// Generic logging
	boolean isEnabled(final LogLevel level);

	default void logWithLevel(final LogLevel level, final Supplier<Object> msgSupplier) {
		logWithLevel(level, msgSupplier, null);
	}

	default void logWithLevel(final LogLevel level, final Supplier<Object> msgSupplier, final Throwable t) {
		// Checking first means a disabled level never invokes the supplier, so an expensive
		// message is never built; a null supplier result becomes the text "null".
		if (isEnabled(level)) {
			logWithLevel(level, String.valueOf(msgSupplier.get()), t);
		}
	}

	/**
	 * Receives already-built text; direct callers of this overload skip the isEnabled check that
	 * the supplier overload performs.
	 */
	void logWithLevel(final LogLevel level, final String message, final Throwable t);
}
