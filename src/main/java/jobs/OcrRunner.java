package jobs;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import log.Logger;

import org.arctime.main.AppContext;

import util.AsyncTask;

/**
 * Crops the open media to the subtitle region (cx, cy, cw, ch) over the crop range into the
 * task's vfile with ffmpeg, puts ffmpeg's log into fflog, then runs the task.
 */
public final class OcrRunner extends Thread {
	private final AsyncTask task;

	public OcrRunner(AsyncTask task) {
		this.task = task;
	}

	public final void run() {
		JsonObject params = task.getParams();
		AppContext context = AppContext.getInstance();
		// ffmpeg's crop filter takes width:height:x:y, so cw and ch come first.
		String crop = "crop=" + params.get("cw").getAsInt() + ":" + params.get("ch").getAsInt() + ":" + params.get("cx").getAsInt() + ":" + params.get("cy").getAsInt();
		try {
			// The crop times go to ffmpeg in seconds, e.g. 90500 ms gives 90.5. -y overwrites an
			// existing vfile.
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-ss", context.getCropStart() / 1000.0 + "", "-to", context.getCropEnd() / 1000.0 + "",
					"-i", context.getMedia().getPath(), "-vf", crop, "-an", params.get("vfile").getAsString()).redirectErrorStream(true).start();
			// Stderr is merged into this one stream and read in full before waitFor, so ffmpeg
			// can't stall on a full pipe.
			String log = new String(ffmpeg.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			Logger.log("[OCR] ffmpeg exit " + ffmpeg.waitFor());
			params.addProperty("fflog", log);
		} catch (Exception ex) {
			Logger.log("[OCR] ffmpeg failed: " + ex);
		}
		// The task runs even when ffmpeg failed, and fflog is then absent.
		task.run();
	}
}
