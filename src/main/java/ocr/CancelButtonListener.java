/*
 * Closes the settings dialog without setting its result, so the result stays 2 and the caller
 * treats the dialog as not confirmed.
 */
package ocr;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener {
	private OcrSettingsDialog dialog;
	CancelButtonListener(OcrSettingsDialog dialog) {
		this.dialog = dialog;
	}
	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
