/*
 * A progress window for a batch, centred on the main window. The spinner is a Swing timer that
 * cycles a text character; it stays still until setActive(true), and ProgressWatcher stops it
 * before disposing of the dialog.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import common.Labels;

import util.FileUtils;

/**
 * A modeless dialog with a spinner, a progress bar and a cancel button.
 */
public final class ProgressDialog extends JDialog {
	private final Spinner spinner = new Spinner();
	private final JProgressBar bar = new JProgressBar(0, 100);
	private final JButton cancelButton = new JButton(Labels.CANCEL);

	public ProgressDialog(String title) {
		super(Frames.owner(), title);
		getRootPane().setBorder(new EmptyBorder(10, 10, 10, 10));
		add(spinner, BorderLayout.WEST);
		add(bar, BorderLayout.CENTER);
		add(cancelButton, BorderLayout.EAST);
		pack();
		FileUtils.placeWindow(this, Frames.owner(), 0);
	}

	public Spinner getSpinner() {
		return spinner;
	}

	/** Puts the icon text before the button's label. */
	public void setButtonIcon(String icon) {
		// Built from Labels.CANCEL on every call, so repeated icons replace each other instead of
		// piling up.
		cancelButton.setText(icon + " " + Labels.CANCEL);
	}

	public void setProgress(int percent) {
		bar.setValue(percent);
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public static final class Spinner extends JLabel implements ActionListener {
		/**
		 * The timer fires actionPerformed every 100 ms until setDelay changes it.
		 */
		private final Timer timer = new Timer(100, this);
		private int frame = 0;

		Spinner() {
			super(" | ");
		}

		public void setActive(boolean active) {
			if (active) {
				timer.start();
			} else {
				timer.stop();
			}
		}

		/** Time between frames in ms */
		public void setDelay(int delay) {
			timer.setDelay(delay);
		}

		public void actionPerformed(ActionEvent e) {
			// frame is incremented first, so the first tick shows "/": 1 % 4 is 1.
			setText(" " + "|/-\\".charAt(++frame % 4) + " ");
		}
	}
}
