package common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server addresses. A key not set yet falls back to the Java system property of that name.
 */
public final class ServerUrls {
	private static final Map<String, String> urls = new ConcurrentHashMap<>();

	public static String get(String key) {
		// A set url wins over the property. With neither of them, this returns null.
		return urls.getOrDefault(key, System.getProperty(key));
	}

	public static void set(String key, String url) {
		urls.put(key, url);
	}
}
