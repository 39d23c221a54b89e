/*
 * Drives FBMarshal through the stub Facebook classes under Robolectric. Before each test, a
 * temporary graph file maps paths and FQL queries to answers, facebook.graph is pointed at it, and
 * the marshal is initialized with app id 42. Each call returns whether it was accepted. Its result
 * is read once pollState reaches QS_IDLE, after clicking the dialog first when the call opens one.
 */
package com.obrario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.velberel.tenzi.CustomUnityActivity;
import android.app.AlertDialog;
import android.os.Looper;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FBMarshalTest {
	/**
	 * The tests expect getLikes to ask this query alone and checkLike to append " AND page_id="
	 * and the id.
	 */
	static final String LIKES = "SELECT uid,page_id,type,profile_section,created_time FROM page_fan WHERE uid=me()";
	FBMarshal marshal = FBMarshal.createMarshal();

	@Before
	public void setUp() throws Exception {
		File graph = File.createTempFile("graph", ".json");
		// me and me/friends are graph paths; q, LIKES and LIKES with page_id=7 are queries, each
		// mapped to the answer that a test expects back.
		Files.write(graph.toPath(), ("{\"me\":{\"id\":\"1\"},\"me/friends\":{\"data\":[]},\"q\":[1],\""
				+ LIKES + "\":[2],\"" + LIKES + " AND page_id=7\":[3]}").getBytes());
		System.setProperty("facebook.graph", graph.getPath());
		// App id 42 becomes the prefix of the post_id that the feed test matches.
		marshal.initialize(Robolectric.setupActivity(CustomUnityActivity.class), "42");
	}

	// Answers the dialog as a player would, then waits until the marshal is idle.
	String answer(int button) throws Exception {
		// Runs the main looper's queued work before the latest dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		return await();
	}

	String await() throws Exception {
		// Waits at most 500 rounds of 10 ms each, about five seconds, idling the looper each
		// round, because graph requests answer on their own threads.
		for (int i = 0; i < 500 && marshal.pollState() != FBMarshal.QueryState.QS_IDLE.index(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails here if the marshal never became idle, instead of reading stale results.
		assertEquals(FBMarshal.QueryState.QS_IDLE.index(), marshal.pollState());
		return marshal.getResults();
	}

	@Test
	public void loginAsksWithThePermissionsThenFetchesTheUser() throws Exception {
		assertTrue(marshal.login("a,b"));
		// Cancel on the login dialog ends the call with null results and no session.
		assertEquals(null, answer(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(marshal.isLoggedIn());
		assertTrue(marshal.login("a,b"));
		assertEquals("oauth a,b", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("{\"id\":\"1\"}", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(marshal.isLoggedIn());
		int dialogs = ShadowDialog.getShownDialogs().size();
		// With a valid session, login opens no new dialog and fetches the user straight away.
		assertTrue(marshal.login(null));
		assertEquals("{\"id\":\"1\"}", await());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		// Logout without a session is refused.
		assertFalse(marshal.logout());
		marshal.login(null);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(marshal.logout());
		assertEquals("true", await());
		assertFalse(marshal.isLoggedIn());
	}

	@Test
	public void fqlAnswersFromTheGraphOrWithItsError() throws Exception {
		assertTrue(marshal.fql("q"));
		assertEquals("[1]", await());
		marshal.fql("other");
		// An unknown query returns the Graph stub's error object as the result, not null.
		assertTrue(await().startsWith("{\"error\":{\"message\":"));
		// Invalid JSON makes the stub report a Facebook error, which leaves null results.
		Files.write(new File(System.getProperty("facebook.graph")).toPath(), "{".getBytes());
		marshal.fql("q");
		assertNull(await());
	}

	@Test
	public void getFriendsFetchesTheFriends() throws Exception {
		assertTrue(marshal.getFriends());
		assertEquals("{\"data\":[]}", await());
	}

	@Test
	public void inviteFriendsGivesTheInvitees() throws Exception {
		assertTrue(marshal.inviteFriends("11,22", "Play"));
		// The dialog's to[0] and to[1] values come back as the invitees array, with the numeric
		// request id.
		assertTrue(answer(AlertDialog.BUTTON_POSITIVE).matches("\\{\"invitees\":\\[\"11\",\"22\"\\],\"request\":\"\\d+\"\\}"));
	}

	@Test
	public void feedGivesTheDialogValuesAndFailedDialogsEndTheCall() throws Exception {
		assertTrue(marshal.feed("caption", "description", "http://pic", "name"));
		assertTrue(answer(AlertDialog.BUTTON_POSITIVE).matches("\\{\"post_id\":\"42_\\d+\"\\}"));
		marshal.login(null);
		// Calling the listener directly acts as a failed dialog; the pending call must end with
		// null results.
		marshal.new MarshalDialogListener().onFacebookError(new FacebookError("denied"));
		assertNull(await());
		marshal.feed("c", "d", "p", "n");
		marshal.new MarshalDialogListener().onError(new DialogError("offline"));
		assertNull(await());
	}

	@Test
	public void closingThePageFetchesTheLikes() throws Exception {
		assertTrue(marshal.page("Tenzi"));
		// Closing the page dialog with Cancel still yields the likes query's answer.
		assertEquals("[2]", answer(AlertDialog.BUTTON_NEGATIVE));
	}

	@Test
	public void checkLikeAndGetLikesAnswerTheirQueries() throws Exception {
		assertTrue(marshal.checkLike("7"));
		assertEquals("[3]", await());
		assertTrue(marshal.getLikes());
		assertEquals("[2]", await());
	}

	@Test
	public void callsWhileOneIsPendingAreRefused() throws Exception {
		assertTrue(marshal.feed("c", "d", "p", "n"));
		// Since || stops at the first true, each call runs only if every call before it was
		// refused; all must be refused while the feed dialog waits.
		assertFalse(marshal.login(null) || marshal.logout() || marshal.fql("q") || marshal.feed("c", "d", "p", "n")
				|| marshal.getFriends() || marshal.inviteFriends("11", "m") || marshal.checkLike("7")
				|| marshal.getLikes() || marshal.page("Tenzi"));
		// The state index still shows the pending feed.
		assertEquals(FBMarshal.QueryState.QS_FEED.index(), marshal.pollState());
		assertNull(answer(AlertDialog.BUTTON_NEGATIVE));
	}
}
