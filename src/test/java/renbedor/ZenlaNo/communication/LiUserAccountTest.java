/*
 * Walks one account through its whole life and checks the current user, the device binding and the
 * promotions offered. The server is seeded with two promotions, one on the register event and one
 * on the login event. A second init is then run to push a new app version, and a stale local name
 * is replaced by reloadCurrentUser. The logout listener and the promotion callback are registered
 * only after that, so they record just the account steps that follow. The steps must keep this
 * order: register, refused login, name change, password change, forgot password, logout, then
 * login with the new password.
 */
package renbedor.ZenlaNo.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renbedor.Promotion.Promotion;
import com.renbedor.RenbedorManager.LiManager;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestAction;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;

/**
 * The current user and device through Renbedor, and the user account through
 * LiObjRequest on class "User", against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiUserAccountTest extends LiBackendTestCase
{
	/**
	 * The test tells which event produced an offer by these two ids.
	 */
	private static final String LOGIN_PROMOTION_ID = "5a0000000000000000000f11";
	private static final String REGISTER_PROMOTION_ID = "5a0000000000000000000f12";

	/** A promotion offered on one event only (USER_LOG_IN is 1202, USER_REGISTER 1204). */
	private static String promotion(String id, int event)
	{
		// Only the id, the name, the app event and the content identifier depend on the arguments;
		// every other field is the same for both promotions. "{SERVER}" is left in the string as
		// written.
		return "{\"_id\":\"" + id + "\",\"PromotionName\":\"On " + event + "\",\"PromotionAppEvent\":" + event
				+ ",\"PromotionMaxPerUser\":10,\"PromotionMaxPerDay\":3,\"PromotionPriority\":1,"
				+ "\"PromotionShowImmediately\":true,\"PromotionShowOnce\":false,\"PromotionGender\":0,"
				+ "\"PromotionSpendProfile\":[0,1,2,3,4],\"PromotionUseProfile\":[0,1,2,3,4],\"PromotionCountry\":\"\","
				+ "\"PromotionAge\":\"\",\"PromotionStartTime\":{\"$date\":0},\"PromotionEndTime\":{\"$date\":4102444800000},"
				+ "\"PromotionFilterParameters\":{},\"PromotionType\":\"\",\"PromotionActionKind\":4,"
				+ "\"PromotionActionData\":{\"_id\":\"5a0000000000000000000e03\"},\"PromotionContentIdentifier\":\"e" + event + "\","
				+ "\"PromotionAndroidBundleMin\":0,\"PromotionAndroidBundleMax\":0,\"PromotionContent\":{\"A\":{"
				+ "\"PromotionContentProbability\":101,\"PromotionImage\":{\"PromotionImageBase\":\"{SERVER}/files/appsmaterials/promo.png\","
				+ "\"PromotionImageOptions\":{},\"PromotionImageDefaultPhone\":\"\",\"PromotionImageDefaultTablet\":\"\"},"
				+ "\"PromotionButton\":{\"PromotionImageBase\":\"{SERVER}/files/appsmaterials/button.png\",\"PromotionImageOptions\":{},"
				+ "\"PromotionImageDefaultPhone\":\"\",\"PromotionImageDefaultTablet\":\"\"}}}}";
	}

	/** What a LiCallbackUser was told. */
	private static class UserResult implements LiCallback.LiCallbackUser
	{
		/**
		 * Volatile because the callback writes these from another thread while waitFor reads them.
		 */
		volatile boolean done;
		volatile RequestAction action;
		volatile LiErrorHandler error;

		/**
		 * Both callbacks record the action, so userRequest can check that the answer belongs to
		 * the request it sent.
		 */
		public void onSuccessfull(RequestAction action)
		{
			this.action = action;
			done = true;
		}

		public void onFailure(RequestAction action, LiErrorHandler error)
		{
			this.action = action;
			this.error = error;
			done = true;
		}
	}

	/** Sends one user request on class "User" as an app does, and waits for its callback. */
	private UserResult userRequest(RequestAction action, String... namesAndValues) throws Exception
	{
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(action);
		// Arguments alternate name and value: ("UserName", "david") adds one parameter and no
		// arguments add none. An odd count fails on the index i + 1.
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			request.addParametersArrayValue(namesAndValues[i], namesAndValues[i + 1]);
		}
		final UserResult result = new UserResult();
		request.setCallback(result);
		request.startASync();
		waitFor(() -> result.done);
		// A callback for a different action fails here before the caller looks at the error.
		assertEquals(action, result.action);
		return result;
	}

	private static void assertRefused(UserResult result, RenbedorResponse expected)
	{
		// When no error arrived, the message names the refusal that was expected.
		assertNotNull("expected a refusal " + expected, result.error);
		assertEquals(expected, result.error.getErrorType());
	}

	@Test
	public void currentUserAndAccountFlow() throws Exception
	{
		// One promotion is on event 1202 (login) and one on event 1204 (register), so the offers
		// checked later show which event fired.
		restartBackendWith("Promotion", "[" + promotion(LOGIN_PROMOTION_ID, 1202) + "," + promotion(REGISTER_PROMOTION_ID, 1204) + "]");
		assertNull(initSdk());

		// Current user and device: the device is bound on the server to the anonymous user.
		final String guestId = Renbedor.getCurrentUser().UserID;
		// Right after init, the server's device record points to the anonymous user the SDK made
		// current.
		assertEquals(guestId, server.getDevice(Renbedor.getDeviceUID()).get("DeviceUser"));
		assertFalse(Renbedor.isCurrentUserRegistered());

		// A new versionName is sent as the user's game version by the next init.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.1";
		// The second init reads the versionName changed above.
		assertNull(initSdk());
		// "2.5.1" shows on the server as the number 2.51. The wait is needed because the user
		// update can arrive after init returns.
		waitFor(() -> Double.valueOf(2.51).equals(server.getObject("User", guestId).get("UserAppVersion")));

		// reloadCurrentUser replaces a stale local copy with the server's.
		String serverName = (String) server.getObject("User", guestId).get("UserName");
		// Writes straight into the local table; the next line shows that getCurrentUser reads the
		// local copy.
		ZenlaNoDBmanager.getDatabase().execSQL("UPDATE tbl_User SET UserName='stale' WHERE UserID=?", new Object[] { guestId });
		assertEquals("stale", Renbedor.getCurrentUser().UserName);
		// A one-element array lets the anonymous callback hand its result back to the test thread.
		final LiErrorHandler.RenbedorResponse[] reloaded = new LiErrorHandler.RenbedorResponse[1];
		Renbedor.reloadCurrentUser(new LiCallback.LiCallbackAction()
		{
			public void onComplete(RenbedorResponse response, String ClassName, RequestAction action, String QueueAction,
					LiManager.LiObject source)
			{
				reloaded[0] = response;
			}

			public void onFailure(LiErrorHandler error)
			{
				fail("reload failed: " + error.getMessage());
			}
		});
		waitFor(() -> reloaded[0] != null);
		assertEquals(RenbedorResponse.RESPONSE_SUCCESSFUL, reloaded[0]);
		assertEquals(serverName, Renbedor.getCurrentUser().UserName);

		// A synchronized list because listeners may be called off the test thread; registered
		// after init and reload, so only the three account changes below are recorded.
		final List<RequestAction> userChanges = Collections.synchronizedList(new ArrayList<RequestAction>());
		ZenlaNoManager.addLiCallBackLogout((action, hasFacebook) -> userChanges.add(action));
		// Each callback call adds one set of ids, so the size of this list counts the offers.
		final List<Set<String>> offers = new ArrayList<>();
		LiEventManager.setPromoCallback(new LiPromotionCallback()
		{
			public void onHasPromotionToDisplay(List<Promotion> promotions)
			{
				Set<String> ids = new HashSet<>();
				for (Promotion promotion : promotions)
				{
					ids.add(promotion.PromotionID);
				}
				offers.add(ids);
			}
		});

		// Register: a taken name is refused; then the anonymous user becomes "dave" (the register event).
		assertRefused(userRequest(RequestAction.REGISTER_USER, "UserName", "alice", "UserPassword", "x"),
				RenbedorResponse.RESPONSE_APP_USER_NAME_EXIST);
		// Registering converts the anonymous user in place: the server keeps its _id, as checked
		// next.
		assertNull(userRequest(RequestAction.REGISTER_USER, "UserName", "dave", "UserPassword", "dave-pass").error);
		Map<String, Object> dave = server.findUserByName("dave");
		assertEquals(guestId, dave.get("_id"));
		assertEquals(Boolean.TRUE, dave.get("UserIsRegistered"));
		assertTrue(Renbedor.isCurrentUserRegistered());
		assertEquals("dave", Renbedor.getCurrentUser().UserName);
		// Only the register promotion is offered, so the event filter kept the login one out.
		assertEquals(1, offers.size());
		assertTrue(offers.get(0).contains(REGISTER_PROMOTION_ID));
		assertFalse(offers.get(0).contains(LOGIN_PROMOTION_ID));

		// A registered user must log out before logging in.
		assertRefused(userRequest(RequestAction.LOGIN_USER, "UserName", "dave", "UserPassword", "dave-pass"),
				RenbedorResponse.User_ALREADY_REGISTERED);

		// Change the name, then the password.
		assertNull(userRequest(RequestAction.UPDATE_USER_USERNAME, "NewUserName", "david", "UserPassword", "dave-pass").error);
		// The rename keeps the same _id.
		assertEquals(guestId, server.findUserByName("david").get("_id"));
		assertEquals("david", Renbedor.getCurrentUser().UserName);
		assertNull(userRequest(RequestAction.UPDATE_USER_PASSWORD, "UserPassword", "dave-pass", "NewUserPassword", "new-pass").error);

		// Forgot password: known and unknown names.
		assertNull(userRequest(RequestAction.FORGOT_PASSWORD, "UserName", "david").error);
		// An unknown name is refused instead of being ignored.
		assertRefused(userRequest(RequestAction.FORGOT_PASSWORD, "UserName", "nobody"), RenbedorResponse.RESPONSE_APP_USER_NOT_EXIST);

		// Log out: back to a new anonymous user, bound to the device.
		assertNull(userRequest(RequestAction.LOGOUT_USER).error);
		// Logging out makes a new anonymous user with a different id, and the device is bound to
		// it.
		String anonymousId = Renbedor.getCurrentUser().UserID;
		assertNotEquals(guestId, anonymousId);
		assertFalse(Renbedor.isCurrentUserRegistered());
		assertEquals(anonymousId, server.getDevice(Renbedor.getDeviceUID()).get("DeviceUser"));

		// Log in: the old password no longer works, the new one does (the login event).
		assertRefused(userRequest(RequestAction.LOGIN_USER, "UserName", "david", "UserPassword", "dave-pass"),
				RenbedorResponse.RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH);
		// Logging in brings back the registered user's id and binds the device to it again.
		assertNull(userRequest(RequestAction.LOGIN_USER, "UserName", "david", "UserPassword", "new-pass").error);
		assertEquals(guestId, Renbedor.getCurrentUser().UserID);
		assertTrue(Renbedor.isCurrentUserRegistered());
		assertEquals(guestId, server.getDevice(Renbedor.getDeviceUID()).get("DeviceUser"));

		// The second offer comes from the login event.
		assertEquals(2, offers.size());
		assertTrue(offers.get(1).contains(LOGIN_PROMOTION_ID));

		// The user-change listeners heard each change.
		assertEquals(Arrays.asList(RequestAction.REGISTER_USER, RequestAction.LOGOUT_USER, RequestAction.LOGIN_USER), userChanges);
	}
}
