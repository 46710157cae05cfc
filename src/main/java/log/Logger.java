package log;

import java.time.LocalDateTime;

public final class Logger {
	/** Writes a timestamped line on stderr. */
	public static void log(String message) {
		// The timestamp is local time in ISO-8601 form, without a zone.
		System.err.println(LocalDateTime.now() + " " + message);
	}
}
