/*
 * Stops an upload task from the progress entry. The volatile flag ends the task's polling loop
 * before its next poll, and the entry closes at once.
 */
package ocr;

import ui.ProgressManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CancelClickListener extends MouseAdapter {
	private OcrUploadTask task;
	CancelClickListener(OcrUploadTask task) {
		this.task = task;
	}
	public final void mouseClicked(MouseEvent event) {
		task.cancelled = true;
		ProgressManager.close(task.progressId);
	}
}
