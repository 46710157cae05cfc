package org.arctime.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The open media, its crop range and the recognition tasks started on it.
 */
public final class AppContext {
	/**
	 * Made once when the class loads and shared by every thread.
	 */
	private static final AppContext instance = new AppContext();

	private Media media;
	private long cropStart, cropEnd;
	private boolean mediaUploaded;
	private final JsonArray tasks = new JsonArray();

	public static AppContext getInstance() {
		return instance;
	}

	public Media getMedia() {
		return media;
	}

	/** Opens the media; the crop range is all of it. */
	public synchronized void setMedia(Media media) {
		this.media = media;
		cropStart = 0;
		// The crop range runs from 0 to the duration in ms. The duration is 0 when ffprobe found
		// none.
		cropEnd = media.getDuration();
		// Newly opened media counts as not uploaded.
		mediaUploaded = false;
	}

	/** Crop start in ms */
	public long getCropStart() {
		return cropStart;
	}

	/** Crop end in ms */
	public long getCropEnd() {
		return cropEnd;
	}

	public void setMediaUploaded(boolean uploaded) {
		mediaUploaded = uploaded;
	}

	public synchronized void addTask(JsonObject task) {
		// Tasks are only ever added, under the lock.
		tasks.add(task);
	}
}
