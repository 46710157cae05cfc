package core;

import config.RemoteConfig;

import lang.Labels;

import prefs.PreferenceStore;

import ui.AudioSegment;
import ui.Frames;
import ui.Notifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class DeviceInfo {

	/** Recognition languages offered: the labels shown and the codes sent */
	public final String[] labels = {"English", "Chinese (Mandarin)", "Japanese", "Korean", "French", "German", "Spanish"};
	/**
	 * codes[i] is the code sent for labels[i]. Keep both arrays in the same order and of the same
	 * length.
	 */
	public final String[] codes = {"en", "zh", "ja", "ko", "fr", "de", "es"};

	/** A random id, made once and kept in the preferences. */
	public static synchronized String getUid() {
		String uid = PreferenceStore.prefs.get("uid", null);
		if (uid == null) {
			// Gives 32 hex characters, the UUID without its dashes. The method is synchronized so
			// two callers can't make and store two ids.
			uid = UUID.randomUUID().toString().replace("-", "");
			PreferenceStore.prefs.put("uid", uid);
		}
		return uid;
	}

	/**
	 * Whether the cloud service can be used: once the remote configuration has loaded, which is
	 * tried again when it has not. With notify, the user is told when it can't.
	 */
	public static boolean check(boolean notify) {
		if (!RemoteConfig.loaded) {
			// A load that failed is tried again on each call until it succeeds.
			RemoteConfig.loaded = RemoteConfig.updateConfig();
		}
		if (!RemoteConfig.loaded && notify) {
			Notifier.show(Labels.serviceUnavailable);
		}
		return RemoteConfig.loaded;
	}

	/** The colour as #rrggbb. */
	public static String encode(Color color) {
		// Two lower-case hex digits per channel, e.g. red 255, green 128, blue 0 gives #ff8000.
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Parses SRT into segments on the view. The callers pass mode 3: the imported segments
	 * replace those on the view.
	 */
	public static void importSubtitles(String srt, int mode) {
		ArrayList<AudioSegment> segments = new ArrayList<>();
		// Blocks are split on blank lines: an index line, then the times, then text lines joined
		// by spaces. A block whose second line has no --> is skipped.
		for (String block : srt.trim().split("\\r?\\n\\s*\\r?\\n")) {
			String[] lines = block.trim().split("\\r?\\n");
			if (lines.length < 2 || !lines[1].contains("-->")) {
				continue;
			}
			String[] times = lines[1].split("-->");
			AudioSegment segment = new AudioSegment(srtTime(times[0]), srtTime(times[1]));
			segment.setTranscript(String.join(" ", Arrays.copyOfRange(lines, 2, lines.length)));
			segments.add(segment);
		}
		Frames.get().setSegments(segments);
	}

	/** hh:mm:ss,mmm in ms */
	private static long srtTime(String time) {
		String[] p = time.trim().split("[:,.]");
		// Accepts a dot in place of the comma, e.g. 00:01:02,500 gives (0*60+1)*60+2 = 62 s, so
		// 62500 ms.
		return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000 + Long.parseLong(p[3]);
	}
}
