package ui;

import javax.swing.JLabel;

import log.Logger;

public final class Notifier {
	/** The status line of the main window */
	public static final JLabel status = new JLabel(" ");

	public static void show(String message) {
		// Also logged, so a message stays on stderr after the status line changes.
		status.setText(message);
		Logger.log(message);
	}
}
