/*
 * Starts a transcription job on its own thread. It returns early, with a status message, when the
 * cloud check fails, when no ready media is open, or when a selection run has nothing selected.
 * Otherwise it asks for a language, builds one JSON parameter object and hands it to a
 * TranscribeUploader. For a selection run, the same object, with a gap added, also goes to a
 * ShortAsrTask that is set as the uploader's next task.
 */
package app.transcribe;

import ui.AudioSegment;
import ui.Frames;
import ui.Notifier;

import com.google.gson.JsonObject;

import common.ClientConstants;
import common.ServerUrls;

import core.DeviceInfo;

import lang.Labels;

import util.SettingStore;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.arctime.main.AppContext;

/**
 * Starts the transcription of the open media or, with selection, the re-recognition of the
 * segments selected on the view.
 */
public final class TranscribeStarter extends Thread {
	private final boolean selection;

	public TranscribeStarter(boolean selection) {
		this.selection = selection;
	}

	public final void run() {
		if (!DeviceInfo.check(true)) {
			return;
		}
		if (AppContext.getInstance().getMedia() == null || !AppContext.getInstance().getMedia().isReady()) {
			Notifier.show(common.Labels.UNAVAILABLE);
			return;
		}
		ArrayList<AudioSegment> targets = Frames.get().getSelection();
		// The selection is read in both modes, but an empty one only stops a selection run.
		if (selection && targets.isEmpty()) {
			Notifier.show(Labels.noSelection);
			return;
		}
		DeviceInfo options = new DeviceInfo();
		Object language = JOptionPane.showInputDialog(Frames.owner(), common.Labels.LANGUAGE_LABEL, ClientConstants.DIALOG_TITLE,
				JOptionPane.QUESTION_MESSAGE, null, options.labels, options.labels[0]);
		// Null means the dialog was closed or cancelled, so nothing is sent.
		if (language == null) {
			return;
		}
		String domain = ServerUrls.get("na.dm");
		String mid = AppContext.getInstance().getMedia().getName();
		JsonObject param = new JsonObject();
		param.addProperty("domain", domain);
		param.addProperty("mid", mid);
		param.addProperty("eid", SettingStore.get("ct.stt"));
		// The chosen label's index picks the code from the parallel arrays: "Japanese" at index 2
		// gives "ja".
		param.addProperty("lan", options.codes[Arrays.asList(options.labels).indexOf(language)]);
		param.addProperty("afile", AppContext.getInstance().getMedia().getPath());
		param.addProperty("skipaf", TranscribeUploader.checkRemoteMedia(domain, mid));
		param.addProperty("wait", selection);
		TranscribeUploader uploader = new TranscribeUploader();
		uploader.setParams(param);
		if (selection) {
			param.addProperty("gap", 200);
			ShortAsrTask task = new ShortAsrTask(targets);
			task.setParams(param);
			uploader.setNextTask(task);
		}
		uploader.start();
	}
}
