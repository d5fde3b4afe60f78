package renbedor.kit.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.pm.Signature;
import android.database.Cursor;

import com.facebook.Session;
import com.renbedor.User.User;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst.LiObjResponse;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestAction;

/**
 * Facebook login (through the Facebook session and with a token the app has) and the friends
 * who use the app, against the Facebook and back-end stand-ins; the one retry of an expired token.
 */
@RunWith(RobolectricTestRunner.class)
public class LiFacebookTest extends LiBackendTestCase
{
	private static final String CAROL = "5a0000000000000000000a03";
	/**
	 * CAROL_FB belongs to CAROL on the back end; ERIN_FB has no user there.
	 */
	private static final String CAROL_FB = "100000000000003", DAVE_FB = "100000000000004", ERIN_FB = "100000000000005";

	/** What one Facebook request handed back to the app. */
	private static class Result
	{
		/**
		 * Volatile because the callback can set it on another thread while waitFor polls. Each
		 * callback sets done last, so the other fields are visible once done reads true.
		 */
		volatile boolean done;
		User user;
		List<LiObjFacebookFriends> friends;
		LiErrorHandler error;
	}

	@After
	public void resetFacebook()
	{
		// Session token and active session are static, so they are cleared to keep them from
		// leaking into the next test.
		Session.setAccessToken(null);
		Session.setActiveSession(null);
	}

	/** Starts a request as an app does (through the session for an activity, else with the token) and waits for its callback. */
	private Result start(RequestAction action, Activity activity, String token) throws Exception
	{
		final Result result = new Result();
		LiObjFacebookRequest request = request(action, result);
		// A token takes precedence over the activity, which is then not used.
		if (token != null)
			request.startFacebookRequestWithToken(token);
		else
			request.startFacebookRequest(activity);
		waitFor(() -> result.done);
		return result;
	}

	/** A request whose callback fills result. */
	private static LiObjFacebookRequest request(RequestAction action, final Result result)
	{
		LiObjFacebookRequest request = new LiObjFacebookRequest();
		request.setAction(action);
		request.setClassName("User");
		// The callback type must match the action: friends get a friends callback, every other
		// action a login callback.
		if (action == RequestAction.GET_FACEBOOK_FRIENDS)
		{
			request.setFacebookCallback(new LiFacebookResponse.LiFacebookResponseGetFriends()
			{
				public void onGetFriendsResponse(LiObjResponse response, List<LiObjFacebookFriends> list)
				{
					result.friends = list;
					result.done = true;
				}

				public void onFBError(LiErrorHandler error)
				{
					result.error = error;
					result.done = true;
				}
			});
		}
		else
		{
			request.setFacebookCallback(new LiFacebookResponse.LiFacebookResponseLogin()
			{
				public void onFBLoginResponse(User user)
				{
					result.user = user;
					result.done = true;
				}

				public void onFBError(LiErrorHandler error)
				{
					result.error = error;
					result.done = true;
				}
			});
		}
		return request;
	}

	private int count(String method)
	{
		return Collections.frequency(server.getRequestLog(), method);
	}

	/**
	 * Counts rows for the user in the local table; the cursor is closed before returning.
	 */
	private static int localUsers(String userId)
	{
		Cursor cursor = LiObjRequest.GetRawSQL("SELECT UserID FROM tbl_User WHERE UserID = ?", new String[] { userId });
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void loginAndFriendsThroughTheSessionAndWithAToken() throws Exception
	{
		assertNull(initSdk());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// an installed app is signed (the request logs its key hash)
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("30820122") };

		// dave logs in through the Facebook session: the guest becomes dave's Facebook user
		server.addFacebookUser("fb-token-dave", DAVE_FB, "Dave Fb", Arrays.asList(CAROL_FB, ERIN_FB));
		// The token registered for dave just above, handed out by the session.
		Session.setAccessToken("fb-token-dave");
		Result dave = start(RequestAction.LOGIN_WITH_FB, activity, null);
		assertNull(dave.error);
		String daveId = Renbedor.getCurrentUser().UserID;
		assertEquals(daveId, dave.user.UserID);
		assertEquals(DAVE_FB, server.getObject("User", daveId).get("UserFacebookID"));
		assertEquals(daveId, server.getDevice(Renbedor.getDeviceUID()).get("DeviceUser"));

		// dave's friends: carol uses the app (written to the local user table), erin does not
		assertEquals(0, localUsers(CAROL));
		Result friends = start(RequestAction.GET_FACEBOOK_FRIENDS, activity, null);
		assertNull(friends.error);
		assertEquals(1, count("FindFriendsFacebook"));
		assertEquals(2, friends.friends.size());
		// Friends come back in the order given to addFacebookUser: carol, then erin.
		LiObjFacebookFriends carolFriend = friends.friends.get(0), erinFriend = friends.friends.get(1);
		assertEquals(CAROL_FB, carolFriend.mFacebookID);
		assertTrue(carolFriend.mHasRenbedorUser);
		assertEquals(CAROL, carolFriend.user.UserID);
		assertEquals(1, localUsers(CAROL));
		assertEquals(ERIN_FB, erinFriend.mFacebookID);
		assertFalse(erinFriend.mHasRenbedorUser);

		// a start while a request is in flight is refused and leaves that request running: a third is refused too
		Result inFlight = new Result(), second = new Result(), third = new Result();
		// No wait between the three starts, so the second and third arrive while the first is in
		// flight.
		request(RequestAction.GET_FACEBOOK_FRIENDS, inFlight).startFacebookRequest(activity);
		request(RequestAction.GET_FACEBOOK_FRIENDS, second).startFacebookRequest(activity);
		request(RequestAction.GET_FACEBOOK_FRIENDS, third).startFacebookRequest(activity);
		assertEquals(RenbedorResponse.INPUT_VALUES_ERROR, second.error.errorType);
		// A refusal calls back at once, with no wait.
		assertTrue(third.done);
		assertEquals(RenbedorResponse.INPUT_VALUES_ERROR, third.error.errorType);
		waitFor(() -> inFlight.done);
		assertEquals(2, inFlight.friends.size());
		// Only the in-flight request reached the server: one earlier call plus this one.
		assertEquals(2, count("FindFriendsFacebook"));

		// a session holding an empty token (read back from saved state, so not the "" literal) asks for a login; nothing is sent
		Session.setAccessToken(new String(""));
		Session restored = new Session(app);
		restored.openForRead(new Session.OpenRequest(activity));
		Session.setActiveSession(restored);
		Result noToken = start(RequestAction.GET_FACEBOOK_FRIENDS, activity, null);
		assertEquals(RenbedorResponse.INPUT_VALUES_ERROR, noToken.error.errorType);
		// Still 2: the empty token stopped the request before it was sent.
		assertEquals(2, count("FindFriendsFacebook"));

		// carol logs in with a token the app already has
		Result carol = start(RequestAction.LOGIN_WITH_FB, null, "fb-token-carol");
		assertNull(carol.error);
		assertEquals(CAROL, Renbedor.getCurrentUser().UserID);
		assertEquals(CAROL, server.getDevice(Renbedor.getDeviceUID()).get("DeviceUser"));

		// a token the back end calls expired is asked for again once, then the error reaches the app
		int logins = count("LoginUserFacebook");
		Session.setAccessToken("fb-token-unknown");
		Result expired = start(RequestAction.LOGIN_WITH_FB, activity, null);
		assertEquals(RenbedorResponse.RESPONSE_FACEBOOK_TOKEN_EXPIRED, expired.error.errorType);
		// Two calls: the first try and the single retry.
		assertEquals(logins + 2, count("LoginUserFacebook"));
		// A failed login leaves the current user unchanged.
		assertEquals(CAROL, Renbedor.getCurrentUser().UserID);

		// a session token past its expiry date is fetched again once, then sent
		Session.setAccessToken("fb-token-carol");
		Session.expireAccessToken();
		Result stale = start(RequestAction.LOGIN_WITH_FB, activity, null);
		assertNull(stale.error);
		// One more call: renewing the expired token sends no extra login.
		assertEquals(logins + 3, count("LoginUserFacebook"));

		// a failed Facebook login is retried once, then reported; nothing reaches the back end
		Session.setAccessToken(null);
		Result failed = start(RequestAction.LOGIN_WITH_FB, activity, null);
		assertEquals(RenbedorResponse.FACEBOOK_FAILED, failed.error.errorType);
		// Unchanged, since the Facebook side failed before anything was sent.
		assertEquals(logins + 3, count("LoginUserFacebook"));
	}
}
