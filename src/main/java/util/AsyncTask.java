package util;

import com.google.gson.JsonObject;

/**
 * A thread that carries its parameters as a JSON object.
 */
public abstract class AsyncTask extends Thread {
	/**
	 * Null until setParams. The same object is returned each time, not a copy.
	 */
	private JsonObject params;

	public final JsonObject getParams() {
		return params;
	}

	public final void setParams(JsonObject params) {
		this.params = params;
	}
}
