/*
 * Checks that a config answer with status 1, or an unreachable config address, leaves no service
 * or about info, RemoteConfig.loaded false and the status showing serviceUnavailable.
 */
package config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import common.ServerUrls;

import core.DeviceInfo;

import lang.Labels;

import org.junit.jupiter.api.Test;

import support.StandIn;

import ui.Notifier;

class RemoteConfigTest {

	@Test
	void refusedOrUnreachableConfigLeavesTheServiceUnavailable() throws Exception {
		ServerUrls.set("na.cfm", StandIn.fixture());
		StandIn.answer = new String[0];
		// The fixture gives this status 1 body to every config request.
		StandIn.answerBody = "{\"status\":1,\"dm\":\"http://127.0.0.1:1/\"}";
		assertFalse(RemoteConfig.updateConfig());
		assertNull(RemoteConfig.fetchService("ocr"));
		assertNull(RemoteConfig.fetchAbout());

		// Nothing listens on port 1.
		ServerUrls.set("na.cfm", "http://127.0.0.1:1/cfg/");
		RemoteConfig.loaded = false;
		assertFalse(DeviceInfo.check(true));
		assertFalse(RemoteConfig.loaded);
		assertEquals(Labels.serviceUnavailable, Notifier.status.getText());
	}
}
