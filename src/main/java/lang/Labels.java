/*
 * Fixed English texts for transcription and re-recognition: upload and task states, errors, and
 * the selection messages that TranscribeStarter shows. Some entries are String.format patterns
 * rather than finished sentences, so their placeholders must match the arguments callers pass.
 */
package lang;

/**
 * Transcription texts.
 */
public final class Labels {
	public static final String uploading = "Uploading media";
	public static final String uploaded = "Media uploaded";
	public static final String uploadFailed = "Upload failed";
	public static final String requestError = "Request error";
	public static final String taskSubmitted = "Transcription task submitted";
	/**
	 * Ends with a space so a position number can follow.
	 */
	public static final String queuePosition = "Queued, position ";
	public static final String processing = "Transcribing";
	/**
	 * Each ETA pattern takes one integer, e.g. 90 gives "about 90 s left".
	 */
	public static final String etaSeconds = "about %d s left";
	public static final String etaMinutes = "about %d min left";
	public static final String transcribeDone = "Transcription done";
	public static final String transcribeFailed = "Transcription failed";
	public static final String recheck = "Check again";
	public static final String networkError = "Network error";
	public static final String serviceError = "Service error";
	public static final String serviceUnavailable = "The recognition service is unavailable";
	public static final String tooLong = "Too long";
	public static final String limitReached = "Limit reached";
	public static final String lowBalance = "Low balance";
	public static final String badAudio = "Bad audio";
	public static final String noSelection = "Select the segments to re-recognise first";
	public static final String shortAsrTitle = "Re-recognising the selection";
	/**
	 * Takes one integer, the count of segments done.
	 */
	public static final String shortAsrDone = "%d segments re-recognised";
	public static final String shortAsrFailed = "Re-recognition failed:";
	/**
	 * Takes the done count, the failed count and a text that is appended right after the colon.
	 */
	public static final String shortAsrSummary = "%d segments re-recognised, %d failed:%s";
}
