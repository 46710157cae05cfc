/*
 * Colours shared by the segment view and the progress rows: background, text, selection and
 * failure.
 */
package ui;

import java.awt.Color;

public final class Colors {
	public static final Color background = new Color(250, 250, 250);
	public static final Color foreground = new Color(60, 60, 60);
	public static final Color selection = new Color(184, 207, 229);
	public static final Color failed = new Color(200, 40, 40);
}
