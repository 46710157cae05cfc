package ocr;

import ui.ProgressManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Polls the task once more from the progress entry's recheck action, and closes the entry when
 * subtitles were imported.
 */
final class RecheckClickListener extends MouseAdapter {
	private OcrUploadTask task;
	RecheckClickListener(OcrUploadTask task) {
		this.task = task;
	}
	public final void mouseClicked(MouseEvent event) {
		if (event.getComponent().isEnabled()) {
			// The component is named "1" while the poll runs and "0" afterwards. The poll blocks
			// the event thread that delivered the click until it returns.
			event.getComponent().setName("1");
			if (task.pollStatus() == 2) {
				ProgressManager.close(task.progressId);
			}
			event.getComponent().setName("0");
		}
	}
}
