/*
 * Shared client texts: a language code and the dialog title.
 */
package common;

public final class ClientConstants {
	public static final String clientLang = "en";
	public static final String DIALOG_TITLE = "Recognition";
}
