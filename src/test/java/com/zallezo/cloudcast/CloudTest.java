package com.zallezo.cloudcast;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void messageSentWithSenderReachesPlayerService() throws Exception {
		Robo.startMain(server, null);
		String regId = Robo.prefs().getString("REG_ID", null);
		new Sender().send(regId, "{\"ccDev\" : \"unknownDev\", \"ccAct\" : \"pair\", \"ccReg\" : \"" + regId + "\"}");
		Intent delivered = Robo.deliverToService();
		assertEquals("pair", delivered.getStringExtra("ccAct"));
		Intent opened = Robo.nextActivity();
		assertEquals("com.zallezo.cloudcast.acts.DeviceAct", opened.getComponent().getClassName());
	}
}
