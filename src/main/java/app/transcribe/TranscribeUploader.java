/*
 * Uploads an audio file, or only its metadata, for full transcription, then follows the resulting
 * server task until it ends. run builds a signed multipart POST and shows any server notice. On
 * success it either closes after a short pause when the wait flag is set, or stores the returned
 * task id and polls queryStatus, turning each status into progress text. cancelled is written by
 * CancelUploadListener and read by the poll loop; the listeners also read taskId and progressId
 * after run sets them. queryStatus also loads finished results into the app, and checkRemoteMedia
 * asks whether the server already holds the media with a matching duration.
 */
package app.transcribe;

import ui.Frames;
import ui.ProgressManager;
import ui.TranscriptSink;

import com.google.gson.JsonObject;

import common.ClientConstants;
import lang.Labels;

import core.DeviceInfo;
import core.UserAgent;

import debug.Debug;
import prefs.PreferenceStore;
import util.AsyncTask;
import util.FileUtils;
import util.SettingStore;
import log.Logger;

import java.io.File;
import java.security.SecureRandom;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.arctime.main.AppContext;

public final class TranscribeUploader extends AsyncTask
{
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();

	/**
	 * Written on the event thread by the cancel listener; volatile so the polling thread sees it
	 * before its next query.
	 */
	volatile boolean cancelled = false;

	/**
	 * Started only after a successful upload and before polling begins; null means no task
	 * follows.
	 */
	private AsyncTask nextTask = null;
	/**
	 * taskId stays null if the server sends no tid header; progressId is reused from params or
	 * created in run.
	 */
	String taskId, progressId = null;

	final void setNextTask(AsyncTask task)
	{
		this.nextTask = task;
	}

	public final void run()
	{
		if (this.getParams() == null)
			return;

		// A progress id passed in as _pgid_ is reused; otherwise a new entry is created and
		// written back into the params.
		if (this.getParams().has("_pgid_"))
			this.progressId = this.getParams().get("_pgid_").getAsString();
		if (this.progressId == null)
		{
			this.progressId = ProgressManager.create("-", false, null);
			this.getParams().addProperty("_pgid_", this.progressId);
		}

		ProgressManager.setText(this.progressId, Labels.uploading);
		ProgressManager.setProgress(this.progressId, -1 );
		ProgressManager.setStatus(this.progressId, 0 );

		// afile, skipaf and wait must be present in params, because these reads happen before the
		// try block.
		final File file = new File(this.getParams().get("afile").getAsString());
		final boolean skipAudio = this.getParams().get("skipaf").getAsBoolean();
		final boolean wait = this.getParams().get("wait").getAsBoolean();

		try
		{
			final MultipartEntityBuilder entity_builder = MultipartEntityBuilder.create();
			entity_builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity_builder.setCharset(Consts.UTF_8);

			entity_builder.addTextBody("mid", this.getParams().get("mid").getAsString());
			entity_builder.addTextBody("eid", this.getParams().get("eid").getAsString());
			entity_builder.addTextBody("lan", this.getParams().get("lan").getAsString());
			// With skipaf the file is not sent and nomedia=true is sent instead; otherwise the
			// file goes in part m, named by mid, together with its hex fingerprint.
			if (skipAudio)
			{
				if (Debug.isEnabled())
					System.err.println("[Transcribe] audio upload skipped");
				entity_builder.addTextBody("nomedia", "true");
			}
			else
			{
				entity_builder.addBinaryBody("m", file, ContentType.DEFAULT_BINARY, this.getParams().get("mid").getAsString());
				entity_builder.addTextBody("axx", Long.toHexString(FileUtils.fingerprint(file)) );
			}

            // Duration, crop range and Base64 path are sent only when media is loaded; without
            // media mdl is -1, the same -1 the signature uses.
            if ( AppContext.getInstance().getMedia() != null )
            {
                // media duration, crop start and end
                entity_builder.addTextBody("mdl", Long.toString(AppContext.getInstance().getMedia().getDuration()));
                entity_builder.addTextBody("cts", Long.toString(AppContext.getInstance().getCropStart()));
                entity_builder.addTextBody("cte", Long.toString(AppContext.getInstance().getCropEnd()));
                // media file path
                entity_builder.addTextBody("mfp", Base64.encodeBase64String(StringUtils.getBytesUtf8(AppContext.getInstance().getMedia().getPath())) );
            }
            else
                entity_builder.addTextBody("mdl", "-1");

            // Optional words and fflog values are sent as Base64 of their UTF-8 bytes.
            if ( this.getParams().has("words") )
                entity_builder.addTextBody("words", Base64.encodeBase64String(StringUtils.getBytesUtf8(this.getParams().get("words").getAsString())));
            if ( this.getParams().has("fflog") )
                entity_builder.addTextBody("fflog", Base64.encodeBase64String(StringUtils.getBytesUtf8(this.getParams().get("fflog").getAsString())));

			if (wait)
				entity_builder.addTextBody("wait", "true");

			//sending flag?
			try
			{
				// A blank or unreadable flag is left out rather than sent empty.
				String sendFlag = PreferenceStore.prefs.get("net.flag", "");
				if ( !sendFlag.trim().equals("") )
					entity_builder.addTextBody("sendflag", sendFlag);
			}
			catch (Exception ex){}

            // generate a nonce
            final String nonce = "d" + NONCE_RANDOM.nextDouble();
            entity_builder.addTextBody("r", nonce);

			// The hash input order is uid, mid, eid, lan, duration (or -1), crop start, crop end,
			// nonce, then a stored setting. The crop values enter the hash even when no media is
			// loaded and cts and cte are not sent.
			final String sign = DigestUtils.sha1Hex(new StringBuilder()
					.append(DeviceInfo.getUid())
					.append(this.getParams().get("mid").getAsString())
					.append(this.getParams().get("eid").getAsString())
					.append(this.getParams().get("lan").getAsString())
                    .append(AppContext.getInstance().getMedia() == null ? -1 : AppContext.getInstance().getMedia().getDuration()) // track duration, -1 as mdl with no media
                    .append(AppContext.getInstance().getCropStart())   // crop start
                    .append(AppContext.getInstance().getCropEnd())   // crop end
                    .append(nonce)
					.append(SettingStore.get("tk11b"))
					.toString());

			final HttpEntity request_entity = entity_builder.build();

			HttpResponse response = null;
			// A notice header holds Base64 UTF-8 text shown as an error dialog. It aborts only
			// when notice-and-abort is also present; otherwise handling goes on to the success
			// check.
			if ( (response = Request.Post(this.getParams().get("domain").getAsString() + "asr/do")
					.userAgent(UserAgent.get())
					.addHeader("client-lang", ClientConstants.clientLang)
					.addHeader("uid",   DeviceInfo.getUid())
					.addHeader("sign", sign)
					.body(request_entity)
					.execute()
					.returnResponse()
			).containsHeader("notice") )
			{
				//show notice
				String notice = StringUtils.newStringUtf8(Base64.decodeBase64( response.getFirstHeader("notice").getValue() ));
				JOptionPane.showMessageDialog(Frames.get(), notice, ClientConstants.DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
				//abort?
				if ( response.containsHeader("notice-and-abort") )
				{
					ProgressManager.close(this.progressId);
					return;
				}
			}
			if ( response.containsHeader("success")
					&& "1".equals( response.getFirstHeader("success").getValue() )
			)
			{
				if (Debug.isEnabled())
					System.err.println("[Transcribe] upload success");
				// audio media uploaded?
				AppContext.getInstance().setMediaUploaded(true);
				// start next task if any
				if ( nextTask != null) nextTask.start();

				// With wait, no task id is tracked: the entry shows the uploaded text for one
				// second and then closes.
				if (wait)
				{
					ProgressManager.setText(this.progressId, Labels.uploaded);
					sleep(1000);
					ProgressManager.close(this.progressId);
				}
				else
				{
					//get task id
					int[] current_task_status = new int[2];
					
					// The task record, with type 15, domain, lan, eid and time, is stored in the
					// app context; an error while storing is printed and polling still goes ahead.
					if ( response.containsHeader("tid") )
					{
						this.taskId = response.getFirstHeader("tid").getValue();

						// store task ID
						try
						{
							JsonObject task = new JsonObject();
							task.addProperty("tid", this.taskId);
							task.addProperty("uid", DeviceInfo.getUid());
							task.addProperty("type", 15);
							task.addProperty("dm", this.getParams().get("domain").getAsString());
							task.addProperty("lan", this.getParams().get("lan").getAsString());
							task.addProperty("eid", this.getParams().get("eid").getAsString());
							task.addProperty("time", System.currentTimeMillis());
							AppContext.getInstance().addTask(task);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

						if (Debug.isEnabled())
							System.err.println("[Transcribe] task id " + this.taskId);
					}
					else
						System.err.println("[Transcribe] no task id!");

					// Cancelling is enabled only once the task is submitted, because the listener
					// works by stopping the poll loop.
					ProgressManager.setCancelListener(this.progressId, new CancelUploadListener(this));
					ProgressManager.setText(this.progressId, Labels.taskSubmitted);
					ProgressManager.setCancelable(this.progressId, true);

					// The first poll comes after 1.5 s and each later one after 5 s, so 240 polls
					// last about 1.5 + 239*5 = 1196.5 s, roughly 20 minutes, unless server
					// estimates raise the limit.
					int interval  = 1500;
					int max_polls = 240;

					// poll
					for (int i=0; i < max_polls && !cancelled; i++)
					{
						sleep(interval);

						if (interval < 5000)
							interval = 5000;

						//refresh stats
						current_task_status = queryStatus(this.getParams().get("domain").getAsString(), this.taskId, 0, true);

						if ( current_task_status[0] == 2 )
						{
							ProgressManager.setText(this.progressId, Labels.transcribeDone);
							ProgressManager.close(this.progressId);
							break;
						}
						else if ( current_task_status[0] == 1000 )
						{
							ProgressManager.setText(this.progressId, Labels.queuePosition + current_task_status[1] );
						}
						else if ( current_task_status[0] < 0 )
						{
							// -999 is a network error, -200 is a failed task whose detail picks
							// the label, and any other negative value is a server error code. All
							// of these leave the entry closable and stop polling.
							if ( current_task_status[0] == -999 ) // IO error
								ProgressManager.setText(this.progressId, Labels.networkError);
							else if ( current_task_status[0] == -200)
							{
								switch (current_task_status[1])
								{
									case -1: ProgressManager.setText(this.progressId, Labels.transcribeFailed + ": " + Labels.serviceUnavailable); break;
									case -2: ProgressManager.setText(this.progressId, Labels.transcribeFailed + ": " + Labels.tooLong); break;
									case -3: ProgressManager.setText(this.progressId, Labels.transcribeFailed + ": " + Labels.limitReached); break;
									default: ProgressManager.setText(this.progressId, Labels.transcribeFailed + " (" + current_task_status[1] + ")"); break;
								}
							}
							else
								ProgressManager.setText(this.progressId, Labels.serviceError + " (" + current_task_status[1] + ")");

							ProgressManager.setCancelable(this.progressId, false);
							ProgressManager.setClosable(this.progressId, true);
							ProgressManager.setStatus(this.progressId, 1 );

							break;
						}
						else
						{
							// The detail is the estimated seconds. For 1500 s the poll limit
							// becomes 1500/5 = 300, and the text shows minutes as 1500/60+1 = 26.
							if ( current_task_status[1] > 0 )
							{
								//advance polling times
								if (current_task_status[1] / 5 > max_polls)
									max_polls = current_task_status[1] / 5;
								//show ETA
								if (current_task_status[1] <= 60)
									ProgressManager.setText(this.progressId, Labels.processing + " (" + String.format(Labels.etaSeconds, current_task_status[1] ) + ")");
								else
									ProgressManager.setText(this.progressId, Labels.processing + " (" + String.format(Labels.etaMinutes, (current_task_status[1]/60 + 1) ) + ")");
							}
							else
								ProgressManager.setText(this.progressId, Labels.processing);
						}
					}
					
					//time for recheck before quit if task is not done
					if ( current_task_status[0] == 0 || current_task_status[0] == 1 || current_task_status[0] > 1000 || current_task_status[0] == -999)
					{
						ProgressManager.setAction(this.progressId, new RecheckListener(this), Labels.recheck);
					}
				}
			}
			else
			{
				// On a failed upload, the text shows the server errmsg in brackets if there is
				// one, and the entry closes after 2 s.
				String fail_reason = "";
				if ( response.containsHeader("errmsg") )
					fail_reason = " (" + response.getFirstHeader("errmsg").getValue() + ")";

				ProgressManager.setText(this.progressId, Labels.uploadFailed + fail_reason);
				ProgressManager.setCancelable(this.progressId, false);
				ProgressManager.setClosable(this.progressId, true);
				ProgressManager.setStatus(this.progressId, 1 );
				//quit
				sleep(2000);
				ProgressManager.close(this.progressId);
			}
		}
		catch (Exception ex)
		{
			// Any exception, including a missing param or a network error, is logged and the entry
			// is closed at once.
			Logger.log(Labels.requestError + " [" + Labels.uploadFailed + ": " + ex.getMessage() + "]" );
			ProgressManager.setText(this.progressId, Labels.uploadFailed);
			ProgressManager.setCancelable(this.progressId, false);
			ProgressManager.setClosable(this.progressId, true);
			ProgressManager.setStatus(this.progressId, 1 );
			ProgressManager.close(this.progressId);
		}
	}

	/**
	 * Check current status of the task
	 * @param task_id
	 * @return Array with [status, detail] <br>
	 * status: 1000 for in queue (detail is the queue position)<br>
	 *  1 for processing (detail is the estimated time, if given)<br>
	 *  2 for completed<br>
	 *  -100 for server error (detail is the error code)<br>
	 *  -200 for failed task (detail is the task status)<br>
	 *  0 for no status<br>-999 for request error<br>
	 */
	static int[] queryStatus(String domain, String task_id, int source, boolean load_result)
	{
		// Both slots start at 0, so a reply with none of the expected headers gives [0,0], and
		// processing without an estimate gives [1,0].
		int[] result = new int[2];
		
		try
		{
            // add a nonce
            final String nonce = "d" + NONCE_RANDOM.nextDouble();

			// The hash input is uid, task id, nonce and the same stored setting as the upload;
			// source is sent as the raw query parameter.
			final String sign = DigestUtils.sha1Hex(new StringBuilder()
					.append(DeviceInfo.getUid())
					.append(task_id)
                    .append(nonce)
					.append(SettingStore.get("tk11b"))
					.toString());

			final HttpResponse response = Request.Get( domain + "asr/do?tid=" + task_id + "&r=" + nonce + "&raw=" + source )
					.userAgent(UserAgent.get())
					.addHeader("client-lang", ClientConstants.clientLang)
					.addHeader("uid",   DeviceInfo.getUid())
					.addHeader("sign", sign)
					.connectTimeout(10000)
					.execute()
					.returnResponse();

			String status;
			// Headers are checked in the order queue, processing, errmsg, transcribe-status, and
			// the first one found decides the result; a non-numeric value throws and yields -999.
			if ( response.containsHeader("queue"))
			{
				result[0] = 1000;
				result[1] = Integer.parseInt(response.getFirstHeader("queue").getValue());
			}
			else if ( response.containsHeader("processing") )
			{
				result[0] = 1;
				if ( response.containsHeader("estimate-time") )
					result[1] = Integer.parseInt(response.getFirstHeader("estimate-time").getValue());
			}
			else if ( response.containsHeader("errmsg"))
			{
				result[0] = -100;
				result[1] = Integer.parseInt(response.getFirstHeader("errmsg").getValue());
			}
			else if ( response.containsHeader("transcribe-status") )
			{
				status = response.getFirstHeader("transcribe-status").getValue();

				// A transcribe-status of 1 maps to completed (2), a negative value to -200 with
				// that code, and any other value to processing (1).
				if ( Integer.parseInt(status) == 1 )
				{
					result[0] = 2;
					//get caption data
					if ( load_result && response.containsHeader("data") )
					{
						// If data is "srt", the body is imported as subtitles; any other value
						// passes the body as JSON to the transcript loader. Nothing is loaded when
						// load_result is false.
						if ( "srt".equals( response.getFirstHeader("data").getValue() ) )
						
						{
							String srt_data = EntityUtils.toString(response.getEntity());
							DeviceInfo.importSubtitles(srt_data, 3);
						}
						else
						{
							String json_data = EntityUtils.toString(response.getEntity());
							TranscriptSink.getInstance().loader.load(json_data);
						}
					}
				}
				else if ( Integer.parseInt(status) < 0 )
				{
					result[0] = -200;
					result[1] = Integer.parseInt(status);
				}
				else
					result[0] = 1;
			}

			return result;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
        }
		// Reached only through an exception: network failure, a malformed number, or an import
		// error.
		result[0] = -999;
		return result;
	}

	/**
	 * Check if media identified by this mid is already on the server, and optionally the track duration equals with the local copy 
	 * @param mid media identifier
	 * @return boolean
	 */
	static boolean checkRemoteMedia(String domain, String mid)
	{
		try
		{
			final HttpResponse response = Request.Get(domain + "asr/check?mid=" + mid)
					.userAgent(UserAgent.get())
					.addHeader("client-lang", ClientConstants.clientLang)
					.connectTimeout(15000)
					.execute()
					.returnResponse();

			// media=1 means the server holds the media; a missing version header or a version
			// below 2 accepts it without a duration check.
			if ( response.containsHeader("media") && "1".equals(response.getFirstHeader("media").getValue()) )
			{
				//check version
				if ( response.containsHeader("version") && Integer.parseInt(response.getFirstHeader("version").getValue()) >= 2 )
				{
					//2nd version
					//check media length
					if ( response.containsHeader("media-duration") )
					{
						// A non-positive remote duration is accepted. Otherwise it must be within
						// 1% of the local duration: with a local 600000, a remote 605000 differs
						// by 5000 < 6000 and is accepted, while 607000 is rejected. With no local
						// media loaded the comparison throws and the result is false.
						long remote_track_length = Long.parseLong(response.getFirstHeader("media-duration").getValue());
						if ( remote_track_length <= 0 )
							return true;
						else if ( Math.abs(remote_track_length - AppContext.getInstance().getMedia().getDuration()) < AppContext.getInstance().getMedia().getDuration() * 0.01f)
						{
							if ( Debug.isEnabled() )
								System.err.println("[Transcribe] remote media duration match");
							// same length, allow for a 1% error
							return true;
						}
						else
							if ( Debug.isEnabled() )
								System.err.println("[Transcribe] remote media duration mismatch");
					}
					// Version 2 or later with no media-duration header, or with a mismatch, gives
					// false.
					return false;
				}
				else
					//1st version
					return true;
			}
		}
		catch (Exception ex)
		{
			if ( Debug.isEnabled() )
				System.err.println("[Transcribe] check media failed: " +  ex.getMessage());
		}
		// A missing or non-"1" media header, or any exception, gives false.
		return false;
	}
}
