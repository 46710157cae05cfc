package ocr;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkButtonListener implements ActionListener {
	private OcrSettingsDialog dialog;
	OkButtonListener(OcrSettingsDialog dialog) {
		this.dialog = dialog;
	}
	public final void actionPerformed(ActionEvent e) {
		dialog.precision = 0;
		dialog.dispose();
	}
}
