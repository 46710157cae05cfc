/*
 * Fixed English texts for the subtitle OCR flow and for dialogs that share them. They include the
 * capture dialog's title and buttons, the progress dialog's cancel label, and the no-media message
 * that TranscribeStarter shows.
 */
package common;

/**
 * Subtitle OCR and common texts.
 */
public final class Labels {
	public static final String OK = "OK";
	public static final String CANCEL = "Cancel";
	/**
	 * Prompt of TranscribeStarter's language dialog; the trailing space separates it from the
	 * list.
	 */
	public static final String LANGUAGE_LABEL = "Language: ";
	public static final String UNAVAILABLE = "Open a media file first";
	public static final String CAPTURE_TITLE = "Drag the subtitle region; right-click a subtitle pixel to pick its colour";
	public static final String PROGRESS_TITLE = "Subtitle OCR";
	public static final String PREPARING = "Preparing the video";
	public static final String UPLOADED = "Uploaded, waiting for the service";
	public static final String DONE = "Done";
	/**
	 * Ends with a space so a position number can follow.
	 */
	public static final String QUEUED = "Queued, position ";
	public static final String TIMEOUT = "Network timeout";
	public static final String ERROR = "Recognition failed";
	public static final String ERROR_UNREADABLE = "the video could not be read";
	public static final String ERROR_TOO_LONG = "the video is too long";
	public static final String ERROR_UNAVAILABLE = "the service is unavailable";
	public static final String SERVER_ERROR = "Server error";
	public static final String PROCESSING = "Recognising subtitles";
	public static final String RECHECK = "Check again";
	public static final String UPLOAD_FAILED = "Upload failed";
}
