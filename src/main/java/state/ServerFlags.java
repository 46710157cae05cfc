package state;

/**
 * Flags handed out by the remote configuration.
 */
public final class ServerFlags {
	/**
	 * Public, static and mutable: a change here applies to the whole program. False until it is
	 * set.
	 */
	public static boolean bku = false;
}
