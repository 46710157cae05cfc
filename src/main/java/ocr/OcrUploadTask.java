/*
 * Uploads the media file for OCR, then polls the server until subtitles are imported, an error is
 * reported, the user cancels, or the poll limit is reached. The run method builds a signed
 * multipart POST and reacts to response headers. It then loops on pollStatus, which turns the poll
 * response into one status integer. The progress entry named by progressId shows each state.
 * CancelClickListener and RecheckClickListener share this task's cancelled flag, progressId and
 * pollStatus.
 */
package ocr;

import util.AsyncTask;
import util.FileUtils;
import util.SettingStore;

import ui.Frames;
import ui.ProgressManager;

import core.DeviceInfo;
import core.UserAgent;

import common.ClientConstants;
import common.Labels;
import common.ServerUrls;

import debug.Debug;

import java.io.File;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.arctime.main.AppContext;

public final class OcrUploadTask extends AsyncTask {
	
	/**
	 * Set in run from "mid" and reused in each poll URL, so pollStatus must not be called before
	 * run has set it.
	 */
	private String mediaId;
	
	/**
	 * Volatile because it is written from the UI thread by CancelClickListener and read by this
	 * task's loop.
	 */
	volatile boolean cancelled = false;
	
	String progressId = null;
	
	/**
	 * Filled by pollStatus from a Base64 "status-info" header; it is shown only when the loop ends
	 * on an error.
	 */
	private String statusInfo = null;

	public final void run() {
		if (getParams() == null) {
			return;
		}
		if (!getParams().has("mid")) {
			System.out.println("[OCR] no mid");
			return;
		}
		
		// Reuses a progress entry the caller already created; otherwise creates one and records
		// its id in the params for later readers.
		if (getParams().has("_pgid_")) {
			progressId = getParams().get("_pgid_").getAsString();
		}
		if (progressId == null) {
			progressId = ProgressManager.create("-", false, null);
			getParams().addProperty("_pgid_", progressId);
		}
		ProgressManager.setText(progressId, Labels.PREPARING);
		ProgressManager.setProgress(progressId, -1);
		ProgressManager.setStatus(progressId, 0);
		
		mediaId = getParams().get("mid").getAsString();
		File file = new File(getParams().get("vfile").getAsString());
		try {
			// Browser-compatible multipart with UTF-8 text parts. The file part uses the media id
			// as its filename, and "vxx" carries the file fingerprint in hex.
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
					.setCharset(Consts.UTF_8)
						.addTextBody("lan", getParams().get("lan").getAsString())
							.addBinaryBody("m", file, ContentType.DEFAULT_BINARY, mediaId)
								.addTextBody("vxx", Long.toHexString(FileUtils.fingerprint(file)));
			// Without loaded media only "mdl" is sent, as -1, and the crop and path fields are
			// left out.
			if (AppContext.getInstance().getMedia() != null) {
				entityBuilder.addTextBody("mdl", Long.toString(AppContext.getInstance().getMedia().getDuration()));
				entityBuilder.addTextBody("cts", Long.toString(AppContext.getInstance().getCropStart()));
				entityBuilder.addTextBody("cte", Long.toString(AppContext.getInstance().getCropEnd()));
				entityBuilder.addTextBody("mfp", Base64.encodeBase64String(StringUtils.getBytesUtf8(AppContext.getInstance().getMedia().getPath())));
			} else {
				entityBuilder.addTextBody("mdl", "-1");
			}
			if (getParams().has("fflog")) {
				entityBuilder.addTextBody("fflog", Base64.encodeBase64String(StringUtils.getBytesUtf8(getParams().get("fflog").getAsString())));
			}
			// Failures reading the optional preference are ignored so they cannot stop the upload.
			try {
				String sendFlag = prefs.PreferenceStore.prefs.get("net.flag","");
				if (!sendFlag.trim().equals("")) {
					entityBuilder.addTextBody("sendflag", sendFlag);
				}
			} catch (Exception ex) {}
			// The random nonce goes into the body as "r" and into the signature, which ties each
			// signature to one request.
			String nonce = "d" + Math.random();
			entityBuilder.addTextBody("r", nonce);
			// SHA-1 hex over the uid, mid, lan, duration (-1 without media), crop start, crop end,
			// nonce and stored token, concatenated in that order. Changing the order or any field
			// changes the digest the server receives.
			String sign = DigestUtils.sha1Hex(DeviceInfo.getUid() +
				getParams().get("mid").getAsString() +
					getParams().get("lan").getAsString() +
						(AppContext.getInstance().getMedia() == null ? -1 : AppContext.getInstance().getMedia().getDuration()) +
							AppContext.getInstance().getCropStart() +
								AppContext.getInstance().getCropEnd() +
									nonce + SettingStore.get("tk12b"));
			HttpEntity entity = entityBuilder.build();
			HttpResponse response = Request.Post(ServerUrls.get("na.sdm") + "ocr/dolong").userAgent(UserAgent.get()).addHeader("client-lang", ClientConstants.clientLang).addHeader("uid", DeviceInfo.getUid()).addHeader("sign", sign).body(entity).execute().returnResponse();
			for (Header h : response.getAllHeaders()) {
				System.err.println(h);
			}
			// "notice" carries Base64 UTF-8 text shown as an error dialog. With "notice-and-abort"
			// present as well, the task closes its progress entry and stops.
			if (response.containsHeader("notice")) {
				String notice = StringUtils.newStringUtf8(Base64.decodeBase64(response.getFirstHeader("notice").getValue()));
				JOptionPane.showMessageDialog(Frames.owner(), notice, ClientConstants.DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
				if (response.containsHeader("notice-and-abort")) {
					ProgressManager.close(progressId);
					return;
				}
			}
			// Only a "success" header equal to "1" counts as an accepted upload; anything else
			// takes the upload-failed path.
			if (response.containsHeader("success") && "1".equals(response.getFirstHeader("success").getValue())) {
				AppContext.getInstance().setMediaUploaded(true);
				if (Debug.isEnabled()) {
					System.err.println("[OCR] upload success");
				}
				ProgressManager.setCancelListener(progressId, new CancelClickListener(this));
				ProgressManager.setText(progressId, Labels.UPLOADED);
				ProgressManager.setCancelable(progressId, true);
				
				// The first poll comes after 1.5 s and later polls every 5 s. With 60 polls at
				// most, the loop waits about 1.5 + 59 × 5 = 296.5 s plus request time.
				int status = 0, nextTime = 1500;
				for (int i = 0; i < 60 && !cancelled; i ++) {
					sleep(nextTime);
					if (nextTime < 5000) {
						nextTime = 5000; //5s
					}
					status = pollStatus();
					// Status 2 means subtitles were imported, so the progress entry closes.
					if (status == 2) {
						ProgressManager.setText(progressId, Labels.DONE);
						ProgressManager.close(progressId);
						break;
					}
					// A queue position n arrives as 1000 + n and is shown as n, for example 1003
					// shows 3.
					if (status >= 1000) {
						ProgressManager.setText(progressId, Labels.QUEUED + (status - 1000));
					} else if (status < 0) {
						if (status == -999) {
							ProgressManager.setText(progressId, Labels.TIMEOUT);
						} else if (status < -200) {
							// Values below -200 come from a negative align-status shifted by 200,
							// so align-status -2 becomes -202 and shows the too-long message.
							switch (status) {
							case -201:
								ProgressManager.setText(progressId, Labels.ERROR + ": " + Labels.ERROR_UNAVAILABLE);
								break;
							case -202:
								ProgressManager.setText(progressId, Labels.ERROR + ": " + Labels.ERROR_TOO_LONG);
								break;
							case -203:
								ProgressManager.setText(progressId, Labels.ERROR + ": " + Labels.ERROR_UNREADABLE);
								break;
							default:
								ProgressManager.setText(progressId, Labels.ERROR + " (" + status + ")");
								break;
							}
						} else {
							// Values from -200 to -1 mostly come from errmsg minus 100; for
							// example errmsg 40 gives -60.
							ProgressManager.setText(progressId, Labels.SERVER_ERROR + " (" + status + ")");
						}
						ProgressManager.setCancelable(progressId, false);
						ProgressManager.setClosable(progressId, true);
						ProgressManager.setStatus(progressId, 1);
						if (statusInfo != null) {
							JOptionPane.showMessageDialog(Frames.owner(), statusInfo, ClientConstants.DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
						}
						break;
					} else {
						ProgressManager.setText(progressId, Labels.PROCESSING);
					}
				}
				// A recheck action is offered when the loop ended without a final result: still
				// processing, still queued, timed out, or stopped by cancel or the poll limit.
				if (status == 0 || status == 1 || status > 1000 || status == -999) {
					ProgressManager.setAction(progressId, new RecheckClickListener(this), Labels.RECHECK);
				}
			} else {
				ProgressManager.setText(progressId, Labels.UPLOAD_FAILED);
				ProgressManager.setCancelable(progressId, false);
				ProgressManager.setClosable(progressId, true);
				ProgressManager.setStatus(progressId, 1);
				// The failure text stays visible for 2 s before the entry closes.
				sleep(2000);
				ProgressManager.close(progressId);
			}
		} catch (Exception ex) {
			ProgressManager.setText(progressId, Labels.UPLOAD_FAILED);
			ProgressManager.setCancelable(progressId, false);
			ProgressManager.setClosable(progressId, true);
			ProgressManager.setStatus(progressId, 1);
			ProgressManager.close(progressId);
		}
	}
	
	/**
	 * Returns one integer for the job state. Headers are checked in this order: "queue" gives 1000
	 * + position, "processing" gives 1, and "errmsg" gives its value minus 100. Next,
	 * "status-info" is stored without returning. Then "align-status" gives 2 once srt data is
	 * imported, and 0, 1 or status - 200 otherwise. Any exception gives -999, which the caller
	 * shows as a timeout.
	 */
	final int pollStatus() {
		try {
			String nonce = "d" + Math.random();
			// The poll signature covers only the uid, nonce and token; the nonce is also sent as
			// "r" in the query.
			String sign = DigestUtils.sha1Hex(DeviceInfo.getUid() + nonce + SettingStore.get("tk12b"));
			HttpResponse response = Request.Get(ServerUrls.get("na.sdm") + "ocr/dolong?&mid=" + mediaId + "&r=" + nonce).userAgent(UserAgent.get()).addHeader("client-lang", ClientConstants.clientLang).addHeader("uid", DeviceInfo.getUid()).addHeader("sign", sign).connectTimeout(10000).execute().returnResponse();
			for (Header h : response.getAllHeaders()) {
				System.err.println(h);
			}
			System.err.println(EntityUtils.toString(response.getEntity()));
			if (response.containsHeader("queue")) {
				return Integer.parseInt(response.getFirstHeader("queue").getValue()) + 1000;
			}
			if (response.containsHeader("processing")) {
				return 1;
			}
			if (response.containsHeader("errmsg")) {
				return Integer.parseInt(response.getFirstHeader("errmsg").getValue()) - 100;
			}
			if (response.containsHeader("status-info")) {
				statusInfo = StringUtils.newStringUtf8(Base64.decodeBase64(response.getFirstHeader("status-info").getValue()));
			}
			if (response.containsHeader("align-status")) {
				int status = Integer.parseInt(response.getFirstHeader("align-status").getValue());
				// Align-status 1 counts as finished only when "data" is "srt". Then the body is
				// imported and 2 is returned; any other data type gives 0.
				if (status == 1) {
					if ("srt".equals(response.getFirstHeader("data").getValue())) {
						DeviceInfo.importSubtitles(EntityUtils.toString(response.getEntity()), 3);
						return 2;
					}
					return 0;
				}
				// Negative values are shifted by -200 into the -201… range. Zero or positive
				// values other than 1 report 1, still processing.
				return status < 0 ? (status - 200) : 1;
			}
			return 0;
		} catch (Exception ex) {
			return -999;
		}
	}

}
