/*
 * When the settings dialog first opens, starts a BetaInfoLoader thread so the network check runs
 * off the event thread.
 */
package ocr;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogOpenListener extends WindowAdapter {
	OcrSettingsDialog dialog;
	DialogOpenListener(OcrSettingsDialog dialog) {
		this.dialog = dialog;
	}
	public final void windowOpened(WindowEvent e) {
		new BetaInfoLoader(this).start();
	}
}
