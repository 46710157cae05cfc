/*
 * Builds a User-Agent string from the client name, OS name and Java version.
 */
package core;

public final class UserAgent {
	public static String get() {
		return "RecognitionClient/1.0 (" + System.getProperty("os.name") + "; Java " + System.getProperty("java.version") + ")";
	}
}
