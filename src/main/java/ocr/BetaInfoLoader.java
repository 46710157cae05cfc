/*
 * Runs on its own thread once the settings dialog opens. It names the status label after the
 * current media and fetches the "ocr" service entry. OK is enabled only when that entry reports
 * beta as true, and any beta-info text replaces the label text.
 */
package ocr;

import com.google.gson.JsonObject;

import config.RemoteConfig;

import org.arctime.main.AppContext;

final class BetaInfoLoader extends Thread {
	private DialogOpenListener listener;
	BetaInfoLoader(DialogOpenListener listener) {
		this.listener = listener;
	}
	public final void run() {
		listener.dialog.statusLabel.setName(AppContext.getInstance().getMedia().getName());
		JsonObject json = RemoteConfig.fetchService("ocr");
		// A failed fetch returns null, which leaves OK disabled and the label showing "-".
		if (json != null) {
			if (json.has("beta") && json.get("beta").getAsBoolean()) {
				listener.dialog.okButton.setEnabled(true);
				listener.dialog.okButton.requestFocusInWindow();
			}
			if (json.has("beta-info")) {
				listener.dialog.statusLabel.setText(json.get("beta-info").getAsString());
			}
		}
	}
}
