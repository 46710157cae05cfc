package ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Takes a transcription result given as JSON: a list of {st, et, text}, times in ms.
 */
public final class TranscriptSink {
	/**
	 * Made once when the class loads.
	 */
	private static final TranscriptSink instance = new TranscriptSink();

	public final Loader loader = new Loader();

	public static TranscriptSink getInstance() {
		return instance;
	}

	public static final class Loader {
		/** The segments of the result replace those on the view. */
		public void load(String json) {
			ArrayList<AudioSegment> segments = new ArrayList<>();
			// The JSON must be an array of objects with st, et and text. Any other shape or a
			// missing field throws before setSegments, so the view stays unchanged.
			for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
				JsonObject o = element.getAsJsonObject();
				AudioSegment segment = new AudioSegment(o.get("st").getAsLong(), o.get("et").getAsLong());
				segment.setTranscript(o.get("text").getAsString());
				segments.add(segment);
			}
			Frames.get().setSegments(segments);
		}
	}
}
