package support;

import log.Logger;

import ui.AudioSegment;

public final class FailureRecorder {
	/** Logs a segment that got its text. */
	public static void record(AudioSegment segment) {
		// getText is the label text, which repeats the times, e.g. 1000-2500 ms followed by that
		// label.
		Logger.log("[ShortAsr] " + segment.start + "-" + segment.end + " ms: " + segment.getText());
	}
}
