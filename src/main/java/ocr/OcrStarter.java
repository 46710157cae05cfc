/*
 * Starts OCR in its own thread through a sequence of checks and dialogs. A device check runs
 * first, and a ready media item must be loaded. The user then picks a capture region and color in
 * CaptureDialog, followed by the language in OcrSettingsDialog. Each step stops the flow quietly
 * unless its result is 0. The chosen values are collected into one JsonObject, which is handed to
 * OcrUploadTask and run by OcrRunner.
 */
package ocr;

import jobs.OcrRunner;

import util.FileUtils;

import ui.CaptureDialog;
import ui.Notifier;
import ui.ProgressManager;

import core.DeviceInfo;

import common.Labels;

import com.google.gson.JsonObject;

import java.awt.Rectangle;

import org.arctime.main.AppContext;

public final class OcrStarter extends Thread {
	public final void run() {
		if (!DeviceInfo.check(true)) {
			return;
		}
		if (AppContext.getInstance().getMedia() == null || !AppContext.getInstance().getMedia().isReady()) {
			Notifier.show(Labels.UNAVAILABLE);
			return;
		}
		CaptureDialog captureDialog = new CaptureDialog();
		captureDialog.setVisible(true);
		// Any result other than 0 means the capture step was not confirmed, so nothing is
		// uploaded.
		if (captureDialog.getResult() != 0) {
			return;
		}
		OcrSettingsDialog optionsDialog = new OcrSettingsDialog();
		optionsDialog.setVisible(true);
		if (optionsDialog.getResult() == 0) {
			String mid = AppContext.getInstance().getMedia().getName();
			JsonObject param = new JsonObject();
			param.addProperty("lan", optionsDialog.getSelectedLanguage());
			param.addProperty("mid", mid);
			param.addProperty("vfile", FileUtils.path("pic", mid + ".mp4"));
			param.addProperty("wait", false);
			// The progress entry is created here, and OcrUploadTask reuses its id through "_pgid_"
			// instead of creating one.
			param.addProperty("_pgid_", ProgressManager.create(Labels.PROGRESS_TITLE, false, null));
			OcrUploadTask task = new OcrUploadTask();
			task.setParams(param);
			Rectangle region = captureDialog.getRegion();
			// The capture rectangle is sent as four separate integers: origin cx, cy and size cw,
			// ch.
			param.addProperty("cx", region.x);
			param.addProperty("cy", region.y);
			param.addProperty("cw", region.width);
			param.addProperty("ch", region.height);
			// The encoded color has any "#" removed before it is sent.
			String subcolor = DeviceInfo.encode(captureDialog.getSubcolor()).replace("#", "");
			System.out.println("[OCR] Subcolor=" + subcolor);
			param.addProperty("subcolor", subcolor);
			new OcrRunner(task).start();
		}
	}
}
