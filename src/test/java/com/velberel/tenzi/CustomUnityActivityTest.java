/*
 * Tests CustomUnityActivity's billing and installation calls under Robolectric. bindMarket routes
 * the market bind to the stub MarketBillingService; tests that skip it expect the billing calls to
 * return false. start builds the activity through its lifecycle and idles the main looper, so
 * posted work, including the stub's broadcasts, gets delivered.
 */
package com.velberel.tenzi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityActivityTest {
	// Android's part of the host: the market's billing bind reaches the stand-in.
	static void bindMarket() {
		// Maps the market's component to the stub service's binder, so bindService connects to it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", MarketBillingService.class.getName()),
				Robolectric.setupService(MarketBillingService.class).onBind(null));
	}

	static CustomUnityActivity start() {
		CustomUnityActivity activity = Robolectric.buildActivity(CustomUnityActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void appStartsAndTellsItsApplicationOfStartAndStop() {
		bindMarket();
		assertTrue(RuntimeEnvironment.getApplication() instanceof TenziApplication);
		ActivityController<CustomUnityActivity> controller = Robolectric.buildActivity(CustomUnityActivity.class).setup();
		assertNotNull(controller.get().getUnityBilling());
		// The start log must be present, and onStop must not be logged while the activity is still
		// started.
		assertTrue(ShadowLog.getLogsForTag("TENZI").stream().anyMatch(l -> l.msg.startsWith("Starting Application")));
		assertFalse(ShadowLog.getLogsForTag("BaseApplication").stream().anyMatch(l -> l.msg.equals("onStop")));
		// Stopping the only started activity takes BaseApplication's started count to zero, which
		// logs onStop.
		controller.pause().stop();
		assertTrue(ShadowLog.getLogsForTag("BaseApplication").stream().anyMatch(l -> l.msg.equals("onStop")));
	}

	@Test
	public void billingIsSupportedOnlyWhenTheMarketAnswers() {
		assertFalse(start().CheckBillingSupport());
		bindMarket();
		assertTrue(start().CheckBillingSupport());
	}

	@Test
	public void unpaidPurchaseRunsThenFails() {
		assertFalse(start().PurchaseItem("gold"));
		bindMarket();
		CustomUnityActivity activity = start();
		// Before any purchase, the state is null.
		assertNull(activity.PollState());
		assertFalse(activity.PurchaseItem(null));
		// Uses the itemID/payload form that UnityHostExample documents.
		assertTrue(activity.PurchaseItem("gold/p1"));
		// The state stays RUN until the main looper delivers the stub's broadcasts; an unpaid
		// purchase then reads FAIL.
		assertEquals("RUN", activity.PollState());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("FAIL", activity.PollState());
	}

	@Test
	public void paidPurchaseGivesTheHashOfItemAndInstallation() throws Exception {
		bindMarket();
		CustomUnityActivity activity = start();
		MarketBillingService.setPaid(true);
		try {
			assertTrue(activity.PurchaseItem("gold"));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// setPaid is static, so it is reset even when the test fails, keeping later tests
			// unpaid.
			MarketBillingService.setPaid(false);
		}
		// The expected state is the SHA-256 of the item, the installation id and 1245007 joined as
		// text, Base64-encoded without line breaks.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(("gold" + activity.GetInstallationID() + 1245007).getBytes());
		assertEquals(Base64.encodeToString(digest, Base64.NO_WRAP), activity.PollState());
	}

	@Test
	public void installationIdStaysTheSame() {
		String id = start().GetInstallationID();
		// 36 is the length of a UUID's string form.
		assertEquals(36, id.length());
		// A second activity reads the file that the first one wrote, so the id is the same.
		assertEquals(id, start().GetInstallationID());
	}
}
