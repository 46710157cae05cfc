package support;

import ui.ProgressDialog;

/**
 * Started when a batch has ended: leaves the dialog's last progress in view for a moment, then
 * closes it.
 */
public final class ProgressWatcher extends Thread {
	private final ProgressDialog dialog;

	public ProgressWatcher(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	public final void run() {
		try {
			// 800 ms keeps the last progress in view. An interrupt only cuts the wait short.
			sleep(800);
		} catch (InterruptedException e) {
		}
		// Stops the spinner's timer, which would otherwise keep firing after dispose.
		dialog.getSpinner().setActive(false);
		dialog.dispose();
	}
}
