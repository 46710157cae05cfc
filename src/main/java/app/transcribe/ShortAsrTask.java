/*
 * Sends each selected audio segment, in sorted order, to the short recognition endpoint one at a
 * time, and writes the returned text into the segment. run drives the loop, updates a progress
 * dialog and scrolls to the current segment. submitShort signs and posts one request and returns
 * null on success or an error code string. A static running flag makes a second call return while
 * a batch loops, and the static cancelled flag, set by the dialog's cancel button, stops the loop
 * between segments. Failures are counted by code, reported at the end, and the failed segments are
 * reselected.
 */
package app.transcribe;

import ui.AudioSegment;
import ui.Frames;
import ui.Notifier;
import ui.ProgressDialog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;

import common.ClientConstants;
import lang.Labels;

import core.DeviceInfo;
import core.UserAgent;

import prefs.PreferenceStore;
import util.AsyncTask;
import util.SettingStore;
import support.FailureRecorder;
import support.ProgressWatcher;
import log.Logger;

public final class ShortAsrTask extends AsyncTask
{
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();
	/* Segment being processed */
	AudioSegment current = null;
	
	/* Thread state */
	private ProgressDialog progressDialog;
	/**
	 * Static and volatile because CancelShortAsrListener writes it on the event thread while this
	 * worker thread reads it.
	 */
	static volatile boolean cancelled = false;
	private ArrayList targets;

	/**
	 * Static, so it is shared by every instance: a task started while another is looping returns
	 * at once.
	 */
	private static boolean running = false;
	
	ShortAsrTask(ArrayList targets)
	{
		this.targets = targets;
	}
	
	public final void run()
	{	
		// Params must be set before the task runs; without them nothing happens and no dialog is
		// shown.
		if  (this.getParams() == null)
			return;

		if ( targets == null || targets.isEmpty() )
		{
			System.out.println("[ShortAsr] no target, abort");
			return;
		}

		/* Dismiss if already running */
		if (running)
			return;

		running = true;
		// Cleared for each batch so that a cancel from an earlier run does not stop this one.
		cancelled = false;

		/* Setup UI */
		progressDialog = new ProgressDialog(Labels.shortAsrTitle);
		progressDialog.getSpinner().setActive(true);
		progressDialog.getSpinner().setDelay(60);
		progressDialog.setButtonIcon("\uf2a2");
		progressDialog.setProgress(0);
		progressDialog.setVisible(true);
		// The loop only sees the cancel before the next segment, so a request already in flight
		// still completes.
		progressDialog.getCancelButton().addMouseListener(new CancelShortAsrListener(this));

		/* Scroller */
		Runnable scroller_task = new ScrollToCurrentRunnable(this);

		int success = 0;
		ArrayList failure = null;
		HashMap reason = null;

		System.out.println("[ShortAsr] target count=" + targets.size());

		// batch ID
		String batchId = DeviceInfo.getUid() + System.currentTimeMillis();

		// Sorts the caller's list in place by natural order, so the elements must be comparable
		// AudioSegments.
		Collections.sort(targets);

		/* Loop->Start */
		for ( int i=0; i<targets.size() && !cancelled; i++ )
		{
			current = (AudioSegment) targets.get(i);

			SwingUtilities.invokeLater(scroller_task);
			String asr_failed = submitShort(current, batchId);
			if (asr_failed == null)
			{
				success++;
				FailureRecorder.record(current);
			}
			else
			{
				if (failure == null)
					failure = new ArrayList(1);
				if (reason == null)
					reason = new HashMap();
				failure.add(current);
				// Counts failures per code: two "-3" replies and one "-999" leave the map as
				// {-3=2, -999=1}.
				reason.put(asr_failed, (reason.get(asr_failed) == null ? 1 : (Integer)reason.get(asr_failed) + 1));
			
				// quit immediately
				if ( asr_failed.equals("-6") )
					break;
			}

			// Progress for the third of eight segments is (3*100/8) = 37.5, truncated to 37.
			progressDialog.setProgress( (int) ( (i+1)*100.0f / targets.size() ) );
			
			//wait?
			try 
			{
				// Pauses "gap" milliseconds after every segment, including the last; an interrupt
				// just ends the pause early.
				sleep(getParams().get("gap").getAsInt());
			} 
			catch (InterruptedException e) 
			{
			}
		}
		/* Loop->End */

		/* Close */
		running = false;

		/* Watcher */
		new ProgressWatcher(progressDialog).start();

		/* Notification and report */
		if ( failure == null )
		{
			Notifier.show( String.format( Labels.shortAsrDone, success ) );
		}
		
		else
		{
			//select nodes
			Frames.get().select(null);
			Iterator i = failure.iterator();
			while ( i.hasNext() )
				Frames.get().addToSelection((AudioSegment) i.next());
			//show errmsg. and log
			StringBuilder msg = new StringBuilder();
			Iterator j = reason.keySet().iterator();
			while ( j.hasNext() )
			{
				String code = (String) j.next();
				msg.append("  ");
				if ( code.equals("-6") )
					msg.append(Labels.limitReached);
				else if ( code.equals("-5") )
					msg.append(Labels.tooLong);
				else if ( code.equals("-4") )
					msg.append(Labels.lowBalance);
				else if ( code.equals("-3") )
					msg.append(Labels.badAudio);
				else if ( code.equals("-2") || code.equals("-1") )
					msg.append(Labels.serviceError);
				else if ( code.equals("-999") )
					msg.append(Labels.networkError);
				else
					msg.append(code);
				// Each code adds two spaces, its label (or the raw code when unknown) and its
				// count in brackets.
				msg.append("(").append(reason.get(code)).append(")");
			}

			Logger.log(Labels.shortAsrFailed + msg.toString());
			
			JOptionPane.showMessageDialog(null, String.format(Labels.shortAsrSummary, success, failure.size(), msg.toString()));
		}
	}
	
	private String submitShort(AudioSegment segment, String batchId)
	{
		try
		{
			//add a nonce
			final String nonce = "d" + NONCE_RANDOM.nextDouble();

			// The hash input order is uid, mid, eid, lan, start, end, nonce, then a stored
			// setting; changing the order or formatting changes the signature.
			final String sign = DigestUtils.sha1Hex(new StringBuilder()
					.append(DeviceInfo.getUid())
					.append(getParams().get("mid").getAsString())
					.append(getParams().get("eid").getAsString())
					.append(getParams().get("lan").getAsString())
					.append(segment.start)
					.append(segment.end)
					.append(nonce)
					.append(SettingStore.get("tk10b"))
					.toString());
			//sending flag
			String sendFlag="";
			try
			{
				// Any error reading preferences leaves the flag empty, and the empty value is
				// still sent.
				sendFlag = PreferenceStore.prefs.get("net.flag", "");
			}
			catch (Exception ex)
			{
			}
			//request
			final List<NameValuePair> request = Form.form()
					.add("mid", getParams().get("mid").getAsString())
					.add("st", Long.toString(segment.start))
					.add("et", Long.toString(segment.end))
					.add("eid", getParams().get("eid").getAsString())
					.add("lan", getParams().get("lan").getAsString())
                    .add("r", nonce) // add nonce
					.add("bt", batchId) // batch ID
					.add("sendflag", sendFlag)
					.build();

			// A connect timeout of 10 s and a socket timeout of 25 s; a timeout throws and ends up
			// as "-999".
			final HttpResponse response = Request.Post(getParams().get("domain").getAsString() + "asr/short")
					.connectTimeout(10000)
					.socketTimeout(25000)
					.userAgent(UserAgent.get())
					.addHeader("client-lang", ClientConstants.clientLang)
					.addHeader("uid",   DeviceInfo.getUid())
					.addHeader("sign", sign)
					.bodyForm(request)
					.execute()
					.returnResponse();
			if ( response.containsHeader("success") && "1".equals(response.getFirstHeader("success").getValue()) )
			{
				// Line breaks are removed before the text is stored on the segment.
				final String recognizedText = EntityUtils.toString(response.getEntity()).replace("\n", "");
				segment.setTranscript(recognizedText);
				return null;
			}
			// The errmsg value is the failure code; "?" is returned when that header is absent.
			return ( response.containsHeader("errmsg") ? response.getFirstHeader("errmsg").getValue() : "?");
		}
		catch (Exception ex)
		{
		}
		// Reached only through an exception, so any network or response error is reported as
		// "-999", which run labels as a network error.
		return "-999";
	}
}
