/*
 * Runs transcription and short recognition end to end against the CloudStub server that
 * StandIn.configured starts and loads the config from. It also checks TranscribeUploader's header
 * mapping against the fixture server, whose answer and answerBody each test sets before calling.
 * mediaOf opens a fresh ffmpeg clip and empties the segments, uploader starts an upload thread,
 * and rowShowing waits on that thread's progress row. Results are read back from Frames and
 * ProgressManager.rows.
 */
package app.transcribe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import lang.Labels;

import org.arctime.main.AppContext;
import org.arctime.main.Media;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.StandIn;

import ui.AudioSegment;
import ui.Frames;
import ui.Notifier;
import ui.ProgressManager;

class TranscribeTest {
	static String stub;

	@BeforeAll
	static void loadConfig() throws Exception {
		stub = StandIn.configured();
	}

	/**
	 * The returned name is the mid that CloudStub stores uploads under; emptying the segments lets
	 * tests count only what recognition adds.
	 */
	private static String mediaOf(int seconds) throws Exception {
		AppContext.getInstance().setMedia(new Media(StandIn.clip(seconds, "160x120")));
		Frames.get().setSegments(new ArrayList<>());
		return AppContext.getInstance().getMedia().getName();
	}

	private static AudioSegment segment(int i) {
		return (AudioSegment) Frames.get().getComponent(i);
	}

	private static TranscribeUploader uploader(String mid, boolean skipaf) throws Exception {
		JsonObject params = new JsonObject();
		params.addProperty("domain", stub);
		params.addProperty("mid", mid);
		params.addProperty("eid", "std");
		params.addProperty("lan", "en");
		params.addProperty("afile", AppContext.getInstance().getMedia().getPath());
		// With skipaf the tests rely on CloudStub refusing an upload with no media part, answering
		// errmsg -3, for a mid it has not stored.
		params.addProperty("skipaf", skipaf);
		params.addProperty("wait", false);
		TranscribeUploader uploader = new TranscribeUploader();
		uploader.setParams(params);
		uploader.start();
		// The uploader thread sets progressId asynchronously; waiting here keeps later lookups in
		// ProgressManager.rows from using a null key.
		while (uploader.progressId == null) {
			Thread.sleep(20);
		}
		return uploader;
	}

	private static ProgressManager.Row rowShowing(TranscribeUploader uploader, String text) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 s, then asserts, so a timeout fails showing
		// both texts.
		for (int i = 0; i < 200 && !text.equals(ProgressManager.rows.get(uploader.progressId).text.getText()); i++) {
			Thread.sleep(50);
		}
		assertEquals(text, ProgressManager.rows.get(uploader.progressId).text.getText());
		return ProgressManager.rows.get(uploader.progressId);
	}

	@Test
	void transcribesTheOpenMediaIntoSegments() throws Exception {
		String mid = mediaOf(8);
		assertFalse(TranscribeUploader.checkRemoteMedia(stub, mid));
		new TranscribeStarter(false).start();
		StandIn.press("OK");
		for (int i = 0; i < 300 && Frames.get().getComponentCount() < 2; i++) {
			Thread.sleep(100);
		}
		// CloudStub cuts the crop range into 5 s, 10 s, 20 s… pieces: for 8000 ms that is 0–5000
		// and 5000–min(15000, 8000) = 8000, so two segments.
		assertEquals(2, Frames.get().getComponentCount());
		assertEquals(5000, segment(1).start);
		assertEquals(8000, segment(1).end);
		assertTrue(segment(1).getText().endsWith("[en] speech 2 of media " + mid), segment(1).getText());
		assertTrue(TranscribeUploader.checkRemoteMedia(stub, mid));
	}

	@Test
	void reRecognisesTheSelectionAndReportsRefusedSegments() throws Exception {
		mediaOf(6);
		// CloudStub refuses short spans over 60000 ms with errmsg -5: this one lasts 2000 ms, the
		// other 62000 ms.
		AudioSegment shortOne = new AudioSegment(1000, 3000), longOne = new AudioSegment(3000, 65000);
		Frames.get().setSegments(new ArrayList<>(List.of(longOne, shortOne)));
		TranscribeStarter starter = new TranscribeStarter(true);
		starter.start();
		// With nothing selected the starter ends without a dialog, so join returns.
		starter.join();
		assertEquals(Labels.noSelection, Notifier.status.getText());

		Frames.get().select(shortOne);
		Frames.get().addToSelection(longOne);
		new TranscribeStarter(true).start();
		StandIn.press("OK");
		// The first OK confirms the start; this one closes the summary, one recognised and one
		// refused as too long, and returns its text.
		String summary = StandIn.press("OK");
		assertEquals(String.format(Labels.shortAsrSummary, 1, 1, "  " + Labels.tooLong + "(1)"), summary);
		assertTrue(shortOne.getText().endsWith("[en] speech from 00:00:01.000 to 00:00:03.000"), shortOne.getText());
		// Only the refused segment stays selected.
		assertEquals(List.of(longOne), Frames.get().getSelection());
	}

	@Test
	void failedUploadShowsTheErrorThenClosesTheRow() throws Exception {
		mediaOf(8);
		TranscribeUploader uploader = uploader("not-on-the-server", true);
		// While the error shows, the row offers close; it is removed once the thread ends.
		assertTrue(rowShowing(uploader, Labels.uploadFailed + " (-3)").close.isVisible());
		uploader.join();
		assertFalse(ProgressManager.rows.containsKey(uploader.progressId));
	}

	@Test
	void cancelStopsPollingAndRecheckLoadsTheResult() throws Exception {
		String mid = mediaOf(4);
		TranscribeUploader cancelled = uploader(mid, false);
		StandIn.click(rowShowing(cancelled, Labels.taskSubmitted).cancel);
		assertFalse(ProgressManager.rows.containsKey(cancelled.progressId));
		cancelled.join(6000);
		assertFalse(cancelled.isAlive());

		// A network error ends polling with the recheck link; each click polls once.
		TranscribeUploader uploader = uploader(mid, true);
		// The cancelled upload already sent the media, so this one without it is accepted for the
		// same mid.
		rowShowing(uploader, Labels.taskSubmitted);
		// Nothing listens on port 1 of the loopback address, so the next poll fails.
		uploader.getParams().addProperty("domain", "http://127.0.0.1:1/");
		ProgressManager.Row row = rowShowing(uploader, Labels.networkError);
		while (!row.link.isVisible()) {
			Thread.sleep(20);
		}
		uploader.getParams().addProperty("domain", stub);
		// CloudStub answers a task's first poll with queue, the second with processing and every
		// later one with the result, so three clicks reach it whatever got through before.
		for (int i = 0; i < 3; i++) {
			StandIn.click(row.link);
		}
		assertFalse(ProgressManager.rows.containsKey(uploader.progressId));
		assertTrue(segment(0).getText().endsWith("[en] speech 1 of media " + mid));
	}

	@Test
	void queryStatusMapsTheStatusHeaders() throws Exception {
		String fixture = StandIn.fixture();
		StandIn.answerBody = "";
		// Queue gives {1000, position}, errmsg {-100, n}, transcribe-status {-200, n}; status 0
		// counts as processing, no header gives {0, 0} and an unreadable number -999.
		String[][] answers = {{"queue", "4"}, {"processing", "1", "estimate-time", "90"}, {"errmsg", "-7"},
				{"transcribe-status", "-2"}, {"transcribe-status", "0"}, {}, {"queue", "?"}};
		int[][] expected = {{1000, 4}, {1, 90}, {-100, -7}, {-200, -2}, {1, 0}, {0, 0}, {-999, 0}};
		for (int i = 0; i < answers.length; i++) {
			StandIn.answer = answers[i];
			assertArrayEquals(expected[i], TranscribeUploader.queryStatus(fixture, "1", 0, true));
		}

		// Status 1 reads the body as results by data type and yields {2, 0}; SRT 00:01:01,000 and
		// 00:01:02,500 become 61000 and 62500 ms, with the text lines joined by a space.
		StandIn.answer = new String[] {"transcribe-status", "1", "data", "json"};
		StandIn.answerBody = "[{\"st\":0,\"et\":1500,\"text\":\"json text\"}]";
		assertArrayEquals(new int[] {2, 0}, TranscribeUploader.queryStatus(fixture, "1", 0, true));
		assertTrue(segment(0).getText().endsWith("json text"));
		StandIn.answer = new String[] {"transcribe-status", "1", "data", "srt"};
		StandIn.answerBody = "1\n00:01:01,000 --> 00:01:02,500\nsrt\ntext\n\n";
		assertArrayEquals(new int[] {2, 0}, TranscribeUploader.queryStatus(fixture, "1", 0, true));
		assertEquals(61000, segment(0).start);
		assertEquals(62500, segment(0).end);
		assertTrue(segment(0).getText().endsWith("srt text"));
	}

	@Test
	void remoteMediaMatchesWithinOnePercentOfTheLocalDuration() throws Exception {
		mediaOf(8);
		String fixture = StandIn.fixture();
		long local = AppContext.getInstance().getMedia().getDuration();
		String[][] matching = {{"media", "1"}, {"media", "1", "version", "1"},
				{"media", "1", "version", "2", "media-duration", "0"}, {"media", "1", "version", "2", "media-duration", "" + (local + local / 100 - 1)}};
		// Version below 2 matches without a duration, and at version 2 a duration of 0 matches.
		// Otherwise the duration must be strictly within 1%: for 8000 ms, 8079 matches while 8080
		// and 7920 differ.
		String[][] differing = {{"media", "0"}, {"media", "1", "version", "2"},
				{"media", "1", "version", "2", "media-duration", "" + (local + local / 100)}, {"media", "1", "version", "2", "media-duration", "" + (local - local / 100)}};
		for (String[] answer : matching) {
			StandIn.answer = answer;
			assertTrue(TranscribeUploader.checkRemoteMedia(fixture, "1"), String.join(" ", answer));
		}
		for (String[] answer : differing) {
			StandIn.answer = answer;
			assertFalse(TranscribeUploader.checkRemoteMedia(fixture, "1"), String.join(" ", answer));
		}
	}
}
