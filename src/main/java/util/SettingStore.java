package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings handed out by the remote configuration. An unset key gives null.
 */
public final class SettingStore {
	/**
	 * A ConcurrentHashMap, so a null key in get or set, or a null value in set, throws
	 * NullPointerException.
	 */
	private static final Map<String, String> settings = new ConcurrentHashMap<>();

	public static String get(String key) {
		return settings.get(key);
	}

	public static void set(String key, String value) {
		settings.put(key, value);
	}
}
