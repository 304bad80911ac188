/*
 * Checks crash reporting against the host's server. An uncaught exception in a host app set up
 * with ACRA must reach CrashReports with its stack and the app ID. The report sender must finish
 * delivering before send returns, and must throw ReportSenderException when the server does not
 * take the report.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CrashReportTest.HostApp.class)
public class CrashReportTest {

	/** A host app that sets up ACRA as the README says. */
	@ReportsCrashes(formKey = "")
	public static class HostApp extends Application {
	}

	private Host host;
	/**
	 * Captured when the test instance is built, before setUp, so tearDown can put it back.
	 */
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	/** ACRA's handler, set for this host app, does not stay for the tests after it. */
	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(before);
		host.close();
	}

	@Test
	public void uncaughtExceptionIsReportedToTheServer() throws Exception {
		// A no-op default handler keeps the crash of the thread below from reaching the runner's
		// own handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		host.startService();
		I2WAPI.getInstance().init(host.app);
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash in the host app");
		});
		crashing.start();
		// join only waits for the thread to die; the report itself is then looked for on the
		// server.
		crashing.join();
		JSONObject report = host.awaitRequest("/api/1/CrashReports", r -> true);
		assertTrue(report.getString("stack").contains("crash in the host app"));
		assertEquals(Host.APP_ID, report.getString("aid"));
	}

	/** The crash library sends from a worker thread and ends the process once send returns. */
	private static void send(I2WReportSender sender, CrashReportData report) throws Exception {
		// The one-slot array carries the worker's exception out of the lambda, so the caller
		// rethrows it as its own.
		Exception[] thrown = { null };
		Thread worker = new Thread(() -> {
			try {
				sender.send(report);
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		worker.start();
		worker.join();
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	@Test
	public void reportIsDeliveredBeforeSendReturnsAndOneNotDeliveredIsKept() throws Exception {
		host.startService();
		I2WReportSender sender = new I2WReportSender(host.app);
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, "crash in the host app");
		send(sender, report);
		assertEquals(1, host.server.received("/api/1/CrashReports").size());

		// With the server stopped, send must throw rather than return as if the report had been
		// delivered.
		host.server.stop();
		try {
			send(sender, report);
			fail("a report the server did not take counted as sent");
		} catch (ReportSenderException expected) {
		}
	}
}
