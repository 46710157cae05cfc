/*
 * Holds the user preference node "recognition", where DeviceInfo keeps the uid.
 */
package prefs;

import java.util.prefs.Preferences;

public final class PreferenceStore {
	public static final Preferences prefs = Preferences.userRoot().node("recognition");
}
