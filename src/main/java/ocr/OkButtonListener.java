package ocr;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Marks the settings dialog as confirmed with result 0 before disposing it. OcrStarter uploads
 * only on that value.
 */
final class OkButtonListener implements ActionListener {
	private OcrSettingsDialog dialog;
	OkButtonListener(OcrSettingsDialog dialog) {
		this.dialog = dialog;
	}
	public final void actionPerformed(ActionEvent e) {
		dialog.result = 0;
		dialog.dispose();
	}
}
