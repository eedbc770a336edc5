/*
 * Tests that loggers come from the factory set last, that message suppliers run only for enabled
 * levels, and that by default every logger is the no-op NullLogger. The null factory is restored
 * after each test.
 */
package net.calvevan.lj4l.core.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Lj4lLoggerManagerTest {

	@AfterEach
	void resetFactory() {
		Lj4lLoggerManager.setFactory(NullLoggerFactory.INSTANCE);
	}

	@Test
	void routesCallsToFactorySet() {
		List<String> calls = new ArrayList<>();
		Lj4lLoggerManager.setFactory(name -> new Lj4lLogger() {
			@Override
			public boolean isEnabled(LogLevel level) {
				return(level != LogLevel.TRACE);
			}

			@Override
			public void logWithLevel(LogLevel level, String message, Throwable t) {
				calls.add(name + " " + level + " " + message + " " + t);
			}
		});
		// Passing an object names the logger after its class.
		Lj4lLogger logger = Lj4lLoggerManager.getLogger(this);
		// TRACE is disabled in this logger, so the supplier must never run; fail inside it would
		// break the test.
		logger.trace(() -> fail("disabled level must not build its message"));
		logger.info(() -> "hello");
		// A supplier returning null still logs, with the message written as "null" next to the
		// throwable.
		logger.error(() -> null, new IllegalStateException("x"));
		String name = getClass().getName();
		assertEquals(List.of(name + " INFO hello null", name + " ERROR null java.lang.IllegalStateException: x"), calls);
	}

	@Test
	void defaultLoggerNeverBuildsMessages() {
		Lj4lLogger logger = Lj4lLoggerManager.getLogger("any");
		logger.fatal(() -> fail("NullLogger must not build its message"));
		// The default factory hands back the single NullLogger instance.
		assertEquals(NullLogger.INSTANCE, logger);
	}

}
