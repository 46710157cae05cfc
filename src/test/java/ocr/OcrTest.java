/*
 * Runs subtitle OCR against CloudStub and checks status codes and the settings dialog against the
 * fixture server. The 10 s clip opened in openVideo is the media for every test. task builds an
 * OcrUploadTask with a new progress row; OcrRunner or run then drives it, and tests inspect that
 * row. Tests that point na.sdm or na.cfm at the fixture set them back at the end.
 */
package ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import common.Labels;
import common.ServerUrls;

import java.io.File;
import java.util.ArrayList;

import jobs.OcrRunner;

import org.arctime.main.AppContext;
import org.arctime.main.Media;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.StandIn;

import ui.AudioSegment;
import ui.Frames;
import ui.ProgressManager;

import util.FileUtils;

class OcrTest {
	static String stub;
	static File clip;

	@BeforeAll
	static void openVideo() throws Exception {
		stub = StandIn.configured();
		clip = StandIn.clip(10, "320x240");
		AppContext.getInstance().setMedia(new Media(clip));
	}

	/** A task with the params that OcrStarter gives it */
	private static OcrUploadTask task(String vfile) {
		JsonObject param = new JsonObject();
		param.addProperty("lan", "en");
		param.addProperty("mid", AppContext.getInstance().getMedia().getName());
		param.addProperty("vfile", vfile);
		param.addProperty("wait", false);
		param.addProperty("_pgid_", ProgressManager.create(Labels.PROGRESS_TITLE, false, null));
		OcrUploadTask task = new OcrUploadTask();
		task.setParams(param);
		return task;
	}

	@Test
	void runnerCropsTheRegionUploadsItAndImportsTheSubtitles() throws Exception {
		Frames.get().setSegments(new ArrayList<>());
		String vfile = FileUtils.path("pic", AppContext.getInstance().getMedia().getName() + ".mp4");
		OcrUploadTask task = task(vfile);
		// A 240×48 band at x 40, y 192 of the 320×240 frame, checked afterwards with ffprobe.
		task.getParams().addProperty("cx", 40);
		task.getParams().addProperty("cy", 192);
		task.getParams().addProperty("cw", 240);
		task.getParams().addProperty("ch", 48);
		new OcrRunner(task).run();

		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "csv=p=0", vfile).start();
		assertEquals("240,48", new String(ffprobe.getInputStream().readAllBytes()).trim());
		// fflog holds ffmpeg's output, whose Output line names the cropped file.
		assertTrue(task.getParams().get("fflog").getAsString().contains("Output #0, mp4, to '" + vfile));
		// CloudStub cuts 0–10000 ms into 0–5000 and 5000–min(15000, 10000), so two subtitles. Each
		// subtitle's text gives the uploaded part's length, read as ISO-8859-1 so characters equal
		// bytes.
		assertEquals(2, Frames.get().getComponentCount());
		AudioSegment second = (AudioSegment) Frames.get().getComponent(1);
		assertEquals(5000, second.start);
		assertEquals(10000, second.end);
		assertTrue(second.getText().endsWith("[en] subtitle 2 of a " + new File(vfile).length() + "-byte video"), second.getText());
		assertFalse(ProgressManager.rows.containsKey(task.progressId));
	}

	@Test
	void pollStatusMapsTheServiceAnswers() throws Exception {
		ServerUrls.set("na.sdm", StandIn.fixture());
		StandIn.answerBody = "";
		String[][] answers = {{"queue", "2"}, {"processing", "1"}, {"errmsg", "-5"}, {"align-status", "-2"}, {"align-status", "0"}, {}, {"queue", "?"}};
		// Queue adds 1000 to its number, errmsg adds -100 and align-status -200; status 0 counts
		// as processing, no header gives 0 and an unreadable number -999.
		int[] expected = {1002, 1, -105, -202, 1, 0, -999};
		for (int i = 0; i < answers.length; i++) {
			StandIn.answer = answers[i];
			assertEquals(expected[i], task(clip.getPath()).pollStatus(), String.join(" ", answers[i]));
		}

		String[] texts = {Labels.ERROR_UNAVAILABLE, Labels.ERROR_TOO_LONG, Labels.ERROR_UNREADABLE};
		for (int i = 1; i <= 3; i++) {
			// The fixture gives these headers to the upload and every poll, so the task fails at
			// once with -1, -2 or -3.
			StandIn.answer = new String[] {"success", "1", "align-status", "-" + i};
			OcrUploadTask task = task(clip.getPath());
			task.run();
			ProgressManager.Row row = ProgressManager.rows.get(task.progressId);
			assertEquals(Labels.ERROR + ": " + texts[i - 1], row.text.getText());
			assertTrue(row.close.isVisible());
			assertFalse(row.cancel.isVisible());
		}
		ServerUrls.set("na.sdm", stub);
	}

	@Test
	void settingsOkIsEnabledByTheServiceBetaFlag() throws Exception {
		// CloudStub's service answer has beta true, which enables OK; OK gives result 0.
		OcrSettingsDialog dialog = opened();
		assertTrue(dialog.okButton.isEnabled());
		StandIn.press(Labels.OK);
		assertEquals(0, dialog.getResult());
		assertEquals("en", dialog.getSelectedLanguage());

		ServerUrls.set("na.cfm", StandIn.fixture());
		StandIn.answer = new String[0];
		// beta false disables OK and beta-info replaces the label; cancel gives result 2.
		StandIn.answerBody = "{\"status\":0,\"beta\":false,\"beta-info\":\"closed beta\"}";
		dialog = opened();
		assertEquals("closed beta", dialog.statusLabel.getText());
		assertFalse(dialog.okButton.isEnabled());
		StandIn.press(Labels.CANCEL);
		assertEquals(2, dialog.getResult());
		ServerUrls.set("na.cfm", stub + "cfg/");
	}

	/** Shows the dialog and waits for the service's beta info */
	private static OcrSettingsDialog opened() throws Exception {
		OcrSettingsDialog dialog = new OcrSettingsDialog();
		// setVisible runs on its own thread so this one can go on; the loop waits up to 100 × 50
		// ms for the label to leave "-".
		new Thread(() -> dialog.setVisible(true)).start();
		for (int i = 0; i < 100 && "-".equals(dialog.statusLabel.getText()); i++) {
			Thread.sleep(50);
		}
		return dialog;
	}
}
