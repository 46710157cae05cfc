/*
 * Runs main on a fresh ffmpeg clip with the config from CloudStub and checks the addresses, flags
 * and settings loaded and the media opened. It then shows About with the config reachable and
 * unreachable.
 */
package org.arctime.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.ServerUrls;

import config.RemoteConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import lang.Labels;

import org.junit.jupiter.api.Test;

import state.ServerFlags;

import support.StandIn;

import util.SettingStore;

class ArcTimeTest {

	@Test
	void startLoadsTheConfigAndOpensTheMediaGiven() throws Exception {
		String stub = StandIn.start("");
		ServerUrls.set("na.cfm", stub + "cfg/");
		// Set true first so the check shows the base config, which sends bku false, resetting it.
		ServerFlags.bku = true;
		File clip = StandIn.clip(10, "320x240");
		ArcTime.main(new String[] {clip.getPath()});

		assertTrue(RemoteConfig.loaded);
		// CloudStub gives every domain as the address the request reached.
		assertEquals(stub, ServerUrls.get("na.dm"));
		assertEquals(stub, ServerUrls.get("na.ddm"));
		assertEquals(stub, ServerUrls.get("na.sdm"));
		assertFalse(ServerFlags.bku);
		assertEquals("std", SettingStore.get("ct.stt"));
		assertEquals("1", SettingStore.get("na.chk"));

		assertTrue(ArcTime.mainFrame.isShowing());
		Media media = AppContext.getInstance().getMedia();
		assertEquals(clip.getAbsolutePath(), media.getPath());
		assertEquals(10000, media.getDuration(), 50);
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(clip.toPath()));
		// The media name is the file's CRC32 in hex.
		assertEquals(Long.toHexString(crc.getValue()), media.getName());
		assertEquals(media.getDuration(), AppContext.getInstance().getCropEnd());
	}

	@Test
	void aboutShowsTheServiceFieldsOrSaysUnavailable() throws Exception {
		ServerUrls.set("na.cfm", StandIn.start("") + "cfg/");
		// showAbout runs on another thread so this one can press OK and read the message.
		new Thread(ArcTime::showAbout).start();
		String shown = StandIn.press("OK");
		assertTrue(shown.contains("service: recognition stand-in\n"), shown);

		ServerUrls.set("na.cfm", "http://127.0.0.1:1/cfg/");
		new Thread(ArcTime::showAbout).start();
		assertEquals(Labels.serviceUnavailable, StandIn.press("OK"));
	}
}
