/*
 * Makes the billing calls and then a Facebook login in the order a host would. It polls the
 * purchase until it leaves RUN, then accepts the login dialog with OK and prints the marshal's
 * state and results once it is idle. Each property falls back to a default when it is unset.
 */
package com.velberel.tenzi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.obrario.FBMarshal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// Does the part of Unity's scripts, which are the host of this code: it calls what they call and
// prints each answer. Run: mvn -q test -Dtest=UnityHostExample [-Ditem=itemID/payload]
// [-Dfacebook.appId=ID] [-Dfacebook.graph=FILE]
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	static void print(String call, Object answer) {
		System.out.println(call + " -> " + answer);
	}

	/**
	 * Runs posted main-thread work and then gives background request threads time to answer.
	 */
	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	@Test
	public void run() throws Exception {
		CustomUnityActivityTest.bindMarket();
		CustomUnityActivity activity = CustomUnityActivityTest.start();
		print("CheckBillingSupport()", activity.CheckBillingSupport());
		print("GetInstallationID()", activity.GetInstallationID());
		String item = System.getProperty("item", "gold/p1");
		print("PurchaseItem(" + item + ")", activity.PurchaseItem(item));
		String state;
		// The do-while prints at least one state, even for a refused purchase.
		do {
			print("PollState()", state = activity.PollState());
			idle();
		} while ("RUN".equals(state));

		// Sets facebook.graph to its own value, or to stubs/graph.json when unset, so the Graph
		// stub reads a known file.
		System.setProperty("facebook.graph", System.getProperty("facebook.graph", "stubs/graph.json"));
		FBMarshal marshal = FBMarshal.createMarshal();
		marshal.initialize(activity, System.getProperty("facebook.appId", "123456789"));
		print("login(null)", marshal.login(null));
		idle();
		print("login dialog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ": OK");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Unlike FBMarshalTest's await, this loop has no limit and waits for as long as the
		// marshal stays busy.
		while (marshal.pollState() != FBMarshal.QueryState.QS_IDLE.index()) {
			idle();
		}
		print("pollState()", marshal.pollState());
		print("getResults()", marshal.getResults());
	}
}
