package org.arctime.main;

import java.io.File;
import java.io.IOException;

import util.FileUtils;

/**
 * A media file probed with ffprobe.
 */
public final class Media {
	private final String path, name;
	private final long duration;

	public Media(File file) throws IOException, InterruptedException {
		path = file.getAbsolutePath();
		// The id is the fingerprint in hex, not the file name.
		name = Long.toHexString(FileUtils.fingerprint(file));
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
		// Stdout is read in full before waitFor, so a full pipe can't block ffprobe.
		String seconds = new String(ffprobe.getInputStream().readAllBytes()).trim();
		ffprobe.waitFor();
		// Seconds become ms, e.g. 12.3456 gives 12346. Output that is not a plain number, such as
		// N/A or nothing, gives 0, so the media is not ready.
		duration = seconds.matches("[0-9.]+") ? Math.round(Double.parseDouble(seconds) * 1000) : 0;
	}

	/** Duration in ms */
	public long getDuration() {
		return duration;
	}

	public String getPath() {
		return path;
	}

	/** The media id: the hex of its fingerprint */
	public String getName() {
		return name;
	}

	/** Whether ffprobe found a duration */
	public boolean isReady() {
		return duration > 0;
	}
}
