package config;

import util.SettingStore;

import core.UserAgent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import state.ServerFlags;

import common.ClientConstants;
import common.ServerUrls;

import org.apache.http.Consts;
import org.apache.http.client.fluent.Request;

/**
 * Handles remote configuration fetching from servers.
 */
public final class RemoteConfig {
	
	public static boolean loaded = false;

	/**
	 * Updates the application configuration from remote server.
	 * 
	 * @return true if configuration was updated successfully, false otherwise
	 */
	public static boolean updateConfig() {
		try {
			// Connect timeout 5 s, read timeout 2 s. A network error, an HTTP error status or bad
			// JSON ends in the catch and returns false.
			String response = Request.Get(ServerUrls.get("na.cfm") + "base").connectTimeout(5000).socketTimeout(2000).userAgent(UserAgent.get()).addHeader("client-lang", ClientConstants.clientLang).execute().returnContent().asString(Consts.UTF_8);
			JsonObject json = JsonParser.parseString(response).getAsJsonObject();
			// Only status 0 counts as success. Any other value, or no status, leaves all URLs and
			// settings unchanged.
			if (json.has("status") && json.get("status").getAsInt() == 0) {
				// If a later key is missing, the sets before it have already taken effect and the
				// method still returns false. The na.sdm value is the base URL for OCR upload and
				// polling.
				ServerUrls.set("na.dm", json.get("dm").getAsString());
				ServerUrls.set("na.ddm", json.get("ddm").getAsString());
				ServerUrls.set("na.sdm", json.get("sdm").getAsString());
				ServerFlags.bku = json.get("bku").getAsBoolean();
				SettingStore.set("ct.stt", json.get("stt").getAsString());
				SettingStore.set("na.chk", json.get("chk").getAsString());
				return true;
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Update online config error");
		}
		return false;
	}
	
	/**
	 * Fetches service configuration for a specific service type.
	 * 
	 * @param service the service type to fetch configuration for
	 * @return JsonObject containing service configuration, or null if fetch failed
	 */
	public static JsonObject fetchService(String service) {
		try {
			// Same request shape as updateConfig, but failures are dropped silently and reported
			// only as null.
			String response = Request.Get(ServerUrls.get("na.cfm") + "service/" + service).connectTimeout(5000).socketTimeout(2000).userAgent(UserAgent.get()).addHeader("client-lang", ClientConstants.clientLang).execute().returnContent().asString(Consts.UTF_8);
			JsonObject json = JsonParser.parseString(response).getAsJsonObject();
			// The caller gets the whole object, status included, only when status is 0.
			if (json.has("status") && json.get("status").getAsInt() == 0) {
				return json;
			}
		} catch (Exception ex) {}
		return null;
	}

	/**
	 * Fetches application information from the server.
	 * 
	 * @return JsonObject containing about/version information, or null if fetch failed
	 */
	public static JsonObject fetchAbout() {
		try {
			String response = Request.Get(ServerUrls.get("na.cfm") + "about").connectTimeout(5000).socketTimeout(2000).userAgent(UserAgent.get()).addHeader("client-lang", ClientConstants.clientLang).execute().returnContent().asString(Consts.UTF_8);
			JsonObject json = JsonParser.parseString(response).getAsJsonObject();
			if (json.has("status") && json.get("status").getAsInt() == 0) {
				return json;
			}
		} catch (Exception ex) {}
		return null;
	}
	
}
