package debug;

public final class Debug {
	/** Debug output is on when the program runs with -Ddebug=true. */
	public static boolean isEnabled() {
		// The property unset, or any value but true, gives false.
		return Boolean.getBoolean("debug");
	}
}
