/*
 * Entry point and main window. main loads the remote configuration, builds the window on the event
 * thread, and then opens a media path given as the first argument. Each menu action runs its work
 * on a new thread, so ffprobe, network calls and the starters' dialogs never block the event
 * thread. Other classes reach the window through the static mainFrame, which Frames.owner returns.
 */
package org.arctime.main;

import app.transcribe.TranscribeStarter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import common.ClientConstants;

import config.RemoteConfig;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import lang.Labels;

import ocr.OcrStarter;

import res.Resources;

import ui.Frames;
import ui.Notifier;
import ui.ProgressManager;

/**
 * The main window: the segment view, the progress rows and the status line, with the menus that
 * start the recognition jobs. A media path given as the first argument is opened.
 */
public final class ArcTime {
	public static JFrame mainFrame;

	public static void main(String[] args) throws Exception {
		RemoteConfig.loaded = RemoteConfig.updateConfig();
		// invokeAndWait blocks until createWindow has run, so mainFrame is set before open uses
		// it.
		SwingUtilities.invokeAndWait(ArcTime::createWindow);
		if (args.length > 0) {
			open(new File(args[0]));
		}
	}

	private static void createWindow() {
		mainFrame = new JFrame(ClientConstants.DIALOG_TITLE);
		mainFrame.setIconImage(Resources.icon);
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JMenuBar menuBar = new JMenuBar();
		JMenu file = menu(menuBar, "File");
		item(file, "Open media\u2026", e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
				// Opening runs ffprobe and a CRC over the whole file, so it runs off the event
				// thread after the chooser has closed.
				new Thread(() -> open(chooser.getSelectedFile())).start();
			}
		});
		JMenu recognition = menu(menuBar, "Recognition");
		item(recognition, "Transcribe", e -> new TranscribeStarter(false).start());
		item(recognition, "Re-recognise selection", e -> new TranscribeStarter(true).start());
		item(recognition, "Subtitle OCR", e -> new OcrStarter().start());
		item(menu(menuBar, "Help"), "About", e -> new Thread(ArcTime::showAbout).start());
		mainFrame.setJMenuBar(menuBar);
		// The segment view scrolls in the centre, and the bottom panel stacks the progress rows
		// above the status line.
		mainFrame.add(new JScrollPane(Frames.get()), BorderLayout.CENTER);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(ProgressManager.panel, BorderLayout.CENTER);
		bottom.add(Notifier.status, BorderLayout.SOUTH);
		mainFrame.add(bottom, BorderLayout.SOUTH);
		mainFrame.setSize(900, 600);
		mainFrame.setLocationRelativeTo(null);
		mainFrame.setVisible(true);
	}

	private static JMenu menu(JMenuBar bar, String text) {
		return bar.add(new JMenu(text));
	}

	private static void item(JMenu menu, String text, ActionListener action) {
		menu.add(new JMenuItem(text)).addActionListener(action);
	}

	/** Opens the media file into the app context. */
	static void open(File file) {
		try {
			Media media = new Media(file);
			AppContext.getInstance().setMedia(media);
			mainFrame.setTitle(file.getName() + " - " + ClientConstants.DIALOG_TITLE);
			// A file for which ffprobe finds no duration still becomes the open media, only
			// reported as not a media file; the starters then refuse it because isReady is false.
			Notifier.show(file.getName() + (media.isReady() ? ": " + media.getDuration() + " ms" : ": not a media file"));
		} catch (Exception ex) {
			Notifier.show(file.getName() + ": " + ex.getMessage());
		}
	}

	static void showAbout() {
		JsonObject about = RemoteConfig.fetchAbout();
		StringBuilder text = new StringBuilder();
		if (about == null) {
			text.append(Labels.serviceUnavailable);
		} else {
			for (Map.Entry<String, JsonElement> field : about.entrySet()) {
				JsonElement value = field.getValue();
				// Primitives print as plain text, while objects and arrays print as their JSON.
				text.append(field.getKey()).append(": ").append(value.isJsonPrimitive() ? value.getAsString() : value).append('\n');
			}
		}
		JOptionPane.showMessageDialog(mainFrame, text.toString(), ClientConstants.DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
	}
}
