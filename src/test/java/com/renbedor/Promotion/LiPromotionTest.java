/*
 * Robolectric tests that run the SDK against the test backend and check how stored promotions are
 * raised, shown, capped and stored. The first test is one ordered walk: it records every list the
 * promotion callback receives in raised and every dialog result in results, and each step relies
 * on the deletions, balances and view counts the earlier steps leave. The second test feeds 300
 * generated GET_PROMOTION records straight to the database insert and reads the rows back with
 * SQL.
 */
package com.renbedor.Promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.renbedor.RenbedorManager.LiSinglePromoDialog;
import com.renbedor.VirtualGood.VirtualGood;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.ZenlaNo.promotion.sessions.LiSessionManager;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

@RunWith(RobolectricTestRunner.class)
public class LiPromotionTest extends LiBackendTestCase
{
	/**
	 * WELCOME, FREE_COINS and SWORD are not defined in promotions(), so they must come from the
	 * backend's shared data; the rest are created there.
	 */
	private static final String WELCOME = "5a0000000000000000000f01";
	private static final String DAILY = "5a0000000000000000000f11";
	private static final String LIMITED = "5a0000000000000000000f12";
	private static final String FIRST_SESSION = "5a0000000000000000000f13";
	private static final String GIVE_77 = "5a0000000000000000000f14";
	private static final String FIRST_PURCHASE = "5a0000000000000000000f15";
	private static final String GAME_WON = "5a0000000000000000000f16";
	private static final String FREE_COINS = "5a0000000000000000000e03";
	private static final String SWORD = "5a0000000000000000000d01";
	private static final String GOOD_BOUGHT = "5a0000000000000000000f21";
	private static final String COINS_BOUGHT = "5a0000000000000000000f22";

	/** Promotions the shared data file lacks: custom events with caps, and six SDK events. */
	private static String promotions()
	{
		// Each entry gives event, per-user cap, per-day cap, filter, action kind and action data;
		// LIMITED allows 2 views a user and 1 a day, and the GIVE_77 filter uses the cur, inc and
		// delta keys that LiBalanceManager puts in balance event data, so it fits only a rise of
		// exactly 77.
		return "["
				+ promotion(GOOD_BOUGHT, "Good bought", 1500, 10, 3, "{}", 1, "{}", null) + ","
				+ promotion(COINS_BOUGHT, "Coins bought", 1400, 10, 3, "{}", 1, "{}", null) + ","
				+ promotion(DAILY, "Daily coins", 3000, 3, 2, "{\"name\":\"level_done\"}", 4,
						"{\"_id\":\"" + FREE_COINS + "\",\"text\":\"50 coins\"}",
						"{\"PromotionImageBase\":\"{SERVER}/files/appsmaterials/gift.png\",\"PromotionImageOptions\":{\"Z\":[\"xx\",\"" + language() + "\"]},"
								+ "\"PromotionImageDefaultPhone\":\"Z\",\"PromotionImageDefaultTablet\":\"Z\"}") + ","
				+ promotion(LIMITED, "Limited offer", 3000, 2, 1, "{\"name\":\"limited\"}", 3, "{\"text\":\"Hello\"}", null) + ","
				+ promotion(FIRST_SESSION, "First session", 1200, 10, 3, "{}", 1, "{}", null) + ","
				+ promotion(GIVE_77, "Big gift", 1603, 10, 3, "{\"cur\":1,\"inc\":true,\"min_delta\":77,\"max_delta\":77}", 1, "{}", null) + ","
				+ promotion(FIRST_PURCHASE, "First purchase", 1503, 10, 3, "{}", 1, "{}", null) + ","
				+ promotion(GAME_WON, "Game won", 1301, 10, 3, "{}", 1, "{}", null) + "]";
	}

	/**
	 * raised keeps each list the promotion callback gets, in arrival order; results keeps action,
	 * result and data of each dialog result callback.
	 */
	private final List<List<Promotion>> raised = new ArrayList<List<Promotion>>();
	private final List<Object[]> results = new ArrayList<Object[]>();

	@Test
	public void promotionsFromTheServerAreRaisedByEventsAndShown() throws Exception
	{
		restartBackendWith("Promotion", promotions());
		LiEventManager.setPromoCallback(new LiPromotionCallback()
		{
			public void onHasPromotionToDisplay(List<Promotion> promotions)
			{
				raised.add(promotions);
			}
		});
		assertNull(initSdk());

		// The init reply brings the promotions; the first session's start raises its own ones.
		waitFor(() -> raised.size() > 0);
		assertTrue(ids(raised.get(0)).contains(WELCOME));
		assertTrue(ids(raised.get(0)).contains(FIRST_SESSION));

		// With no app-start promotion left, the first session's start still announces its own one.
		LiPromoManagerInner.getDataSourceWriter().delete("Promotion", "PromotionID=?", new String[] { WELCOME });
		raised.clear();
		// With WELCOME deleted locally, only the first-session promotion remains for this start,
		// so exactly one list must arrive.
		LiEventManager.checkEvent(LiEventManager.EventActions.APP_START);
		// Idling the main looper runs the posted callbacks, so raised is complete before its size
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, raised.size());
		assertTrue(ids(raised.get(0)).contains(FIRST_SESSION));

		// GET_PROMOTION brings back a promotion the device lost.
		LiPromoManagerInner.getDataSourceWriter().delete("Promotion", "PromotionID=?", new String[] { DAILY });
		// Confirms the local delete took effect, so finding DAILY afterwards proves the fetch
		// restored it.
		assertNull(Promotion.getPromotionByID(DAILY));
		// A one-element array lets the anonymous callback set a flag that the waitFor lambda can
		// read.
		final boolean[] fetched = new boolean[1];
		LiPromoManager.getPromotions(new LiRequestConst.RequestCallback.LiCallbackGetPromotion()
		{
			public void onCompleteGetPromotion()
			{
				fetched[0] = true;
			}

			public void onFailure(LiErrorHandler error)
			{
				fail(error.getMessage());
			}
		});
		waitFor(() -> fetched[0]);
		// The request log shows the promotion came from a GetPromotion call to the server.
		assertTrue(server.getRequestLog().contains("GetPromotion"));
		assertNotNull(Promotion.getPromotionByID(DAILY));

		// An app's custom event raises the promotion whose filter names it, through the app's callback.
		raised.clear();
		// DAILY's filter names level_done in lower case, so this also requires the name to match
		// regardless of case.
		LiPromoManager.raiseCustomEvent("Level_Done");
		waitFor(() -> raised.size() > 0);
		assertTrue(ids(raised.get(0)).contains(DAILY));

		// Shown for an event: the dialog's action gives the coins of the currency item it names,
		// locally and on the server.
		int before = LiIAPmanagerInterface.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Passing an activity and a result callback shows the promotion as a dialog; click then
		// taps its action view.
		LiPromoManager.raiseCustomEvent("level_done", activity, resultCallback());
		click(LiSinglePromoDialog.TAG_ACTION);
		waitFor(() -> results.size() > 0);
		assertEquals(LiPromotionAction.Succeded, results.get(0)[0]);
		assertEquals(LiPromotionResult.PromotionResultGiveMainCurrencyVirtualCurrency, results.get(0)[1]);
		// DAILY's action names FREE_COINS, whose credit is 50 main coins, so the balance must read
		// before plus 50.
		assertEquals(before + 50, LiIAPmanagerInterface.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		final String userId = Renbedor.getCurrentUser().UserID;
		// The server copy updates asynchronously, so it is polled; reading through Number accepts
		// whichever numeric type the stored value has.
		waitFor(() -> ((Number) server.getObject("User", userId).get("UserMainCurrencyBalance")).intValue() == before + 50);

		// The SDK's own events: a balance change and a first purchase.
		raised.clear();
		// A grant of 77 main coins must meet both min_delta and max_delta of 77 in the GIVE_77
		// filter.
		assertTrue(LiIAPmanagerInterface.giveVirtualCurrency(77, IAP.LiCurrency.MainCurrency, null));
		waitFor(() -> raised.size() > 0);
		assertTrue(ids(raised.get(0)).contains(GIVE_77));
		raised.clear();
		VirtualGood sword = LiIAPmanagerInterface.getVirtualGoodById(SWORD);
		assertTrue(LiIAPmanagerInterface.buyVirtualGoods(sword, 1, IAP.LiCurrency.MainCurrency, null));
		waitFor(() -> raised.size() > 0);
		assertTrue(ids(raised.get(0)).contains(FIRST_PURCHASE));

		// A first purchase with no first-purchase promotion left still announces the purchase
		// promotions that matched: a good's (buy count 1) and a currency's (spend count 1, as
		// after a first Play purchase).
		LiPromoManagerInner.getDataSourceWriter().delete("Promotion", "PromotionID=?", new String[] { FIRST_PURCHASE });
		renbedor.ZenlaNo.promotion.sessions.ProfileData profile = renbedor.ZenlaNo.promotion.sessions.ProfileData.getInstance();
		// The spend count is saved so it can be restored after being forced to 1 for the currency
		// event alone; the good event is checked first at the unchanged count.
		float spendCount = profile.ProfileDataSpendCount;
		raised.clear();
		LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_BOUGHT);
		profile.ProfileDataSpendCount = 1;
		LiEventManager.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_BOUGHT);
		profile.ProfileDataSpendCount = spendCount;
		shadowOf(Looper.getMainLooper()).idle();
		// Each checkEvent call announces separately, so two lists arrive in call order: the good's
		// first, then the currency's.
		assertEquals(2, raised.size());
		assertTrue(ids(raised.get(0)).contains(GOOD_BOUGHT));
		assertTrue(ids(raised.get(1)).contains(COINS_BOUGHT));

		// In development mode the daily reset clears the viewed-today count of each promotion the
		// profile records.
		profile.ProfileDataJson.put(renbedor.ZenlaNo.promotion.sessions.ProfileDataData.kPromotionData,
				new renbedor.LiJson.LiJSONObject("{\"" + DAILY + "\":{\"PVTD\":2},\"" + LIMITED + "\":{\"PVTD\":1}}"));
		// Development mode is on only around this reset and cleared right after, so the steps
		// below run outside it.
		renbedor.ZenlaNo.ZenlaNoManager.isDevelopmentMode = true;
		LiPromoManager.resetPromotionViewTodayCounter();
		renbedor.ZenlaNo.ZenlaNoManager.isDevelopmentMode = false;
		org.json.JSONObject viewed = profile.ProfileDataJson.getJSONObject(renbedor.ZenlaNo.promotion.sessions.ProfileDataData.kPromotionData);
		assertEquals(0, viewed.getJSONObject(DAILY).getInt("PVTD"));
		assertEquals(0, viewed.getJSONObject(LIMITED).getInt("PVTD"));

		// The image path names the device's language among the size's languages.
		assertTrue(Promotion.getPromotionByID(DAILY).PromotionImage,
				Promotion.getPromotionByID(DAILY).PromotionImage.endsWith("/Promotion/Z/" + language() + "/gift.png"));

		// A lost game raises no game-win promotion; a won game raises it once.
		raised.clear();
		// Each finish follows its own gameStart; the LOSE round must raise nothing and the WIN
		// round exactly one list.
		LiSessionManager.gameStart("level-1", null);
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, raised.size());
		LiSessionManager.gameStart("level-1", null);
		LiSessionManager.gameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, raised.size());
		assertTrue(ids(raised.get(0)).contains(GAME_WON));

		// Caps: one view a day and two a user for the limited offer.
		results.clear();
		// Traced against LIMITED's caps of 1 a day and 2 a user: the first show sets views to 1, a
		// second the same day is refused, a daily reset allows a show that sets views to 2, and
		// after another reset the user cap still refuses it.
		showAndClose("limited", activity, 1);
		assertNothingFor("limited", activity);
		LiPromoManager.resetPromotionViewTodayCounter();
		showAndClose("limited", activity, 2);
		LiPromoManager.resetPromotionViewTodayCounter();
		assertNothingFor("limited", activity);

		// Currency given raises its promotion whatever the spend count (here no purchase); only a
		// first purchase needs a count of one. The game-won promotion is moved to that event.
		android.content.ContentValues currencyGiven = new android.content.ContentValues();
		// Moves GAME_WON to the VIRTUAL_CURRENCY_GIVEN event, stored by the event's id in the
		// PromotionAppEvent column.
		currencyGiven.put("PromotionAppEvent", LiEventManager.EventActions.VIRTUAL_CURRENCY_GIVEN.getId());
		LiPromoManagerInner.getDataSourceWriter().update("Promotion", currencyGiven, "PromotionID=?", new String[] { GAME_WON });
		assertTrue(LiPromoManager.checkPromos(LiEventManager.EventActions.VIRTUAL_CURRENCY_GIVEN, IAP.LiCurrency.MainCurrency, null));
	}

	/**
	 * Promotions of a GET_PROMOTION reply split A/B half and half: each is stored with the variant
	 * drawn for it, and a field holding an id reference keeps that id.
	 */
	@Test
	public void promotionsFromTheServerAreStoredWithTheirVariant() throws Exception
	{
		assertNull(initSdk());
		// Builds 300 records, each with variants A and B at probability 50 and the same content id
		// in $oid form.
		StringBuilder reply = new StringBuilder("[");
		for (int i = 0; i < 300; i++)
		{
			// Ids are 5b plus i in 22 zero-padded hex digits, 24 characters each and all distinct;
			// i = 255 gives 5b, twenty zeros, then ff.
			reply.append(i == 0 ? "" : ",").append("{\"_id\":{\"$oid\":\"").append(String.format("5b%022x", i))
					.append("\"},\"UT\":{\"$date\":0},\"PromotionName\":\"split\",")
					.append("\"PromotionContentIdentifier\":{\"$oid\":\"5a0000000000000000000f99\"},")
					.append("\"PromotionContent\":{\"A\":{\"PromotionContentProbability\":50},\"B\":{\"PromotionContentProbability\":50}}}");
		}
		// Inserting with the GET_PROMOTION action applies that reply's handling without a network
		// call.
		renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBInsert.InsertOrReplace("Promotion",
				new renbedor.LiJson.LiJSONArray(reply.append("]").toString()), LiRequestConst.RequestAction.GET_PROMOTION);
		// PromotionIdentifier holds the variant drawn for each row; the name filter picks only the
		// 300 split rows.
		android.database.Cursor stored = renbedor.ZenlaNo.communication.LiObjRequest.GetRawSQL(
				"SELECT PromotionIdentifier, PromotionContentIdentifier FROM tbl_Promotion WHERE PromotionName='split'", null);
		assertEquals(300, stored.getCount());
		for (stored.moveToFirst(); !stored.isAfterLast(); stored.moveToNext())
		{
			assertTrue(stored.getString(0), stored.getString(0).equals("A") || stored.getString(0).equals("B"));
			assertEquals("5a0000000000000000000f99", stored.getString(1));
		}
		stored.close();
	}

	/**
	 * Raises the event, taps close and expects Cancelled with StringInfo, then waits until
	 * LIMITED's PromotionViews equals views.
	 */
	private void showAndClose(String event, Activity activity, final int views) throws Exception
	{
		results.clear();
		LiPromoManager.raiseCustomEvent(event, activity, resultCallback());
		click(LiSinglePromoDialog.TAG_CLOSE);
		waitFor(() -> results.size() > 0);
		assertEquals(LiPromotionAction.Cancelled, results.get(0)[0]);
		assertEquals(LiPromotionResult.PromotionResultStringInfo, results.get(0)[1]);
		waitFor(() -> Promotion.getPromotionByID(LIMITED).PromotionViews == views);
	}

	/**
	 * No dialog is expected: the single Failed and Nothing result must already be in results when
	 * raiseCustomEvent returns, so nothing is awaited.
	 */
	private void assertNothingFor(String event, Activity activity) throws Exception
	{
		results.clear();
		LiPromoManager.raiseCustomEvent(event, activity, resultCallback());
		assertEquals(1, results.size());
		assertEquals(LiPromotionAction.Failed, results.get(0)[0]);
		assertEquals(LiPromotionResult.PromotionResultNothing, results.get(0)[1]);
	}

	private LiPromotionCallback.LiPromotionResultCallback resultCallback()
	{
		return new LiPromotionCallback.LiPromotionResultCallback()
		{
			public void onPromotionResultCallback(LiPromotionAction action, LiPromotionResult result, Object data)
			{
				results.add(new Object[] { action, result, data });
			}
		};
	}

	/**
	 * The first idle lets the dialog appear before it is looked up by tag; the second runs the
	 * work the click posts.
	 */
	private static void click(String tag)
	{
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View view = dialog.getWindow().getDecorView().findViewWithTag(tag);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> ids(List<Promotion> promotions)
	{
		List<String> ids = new ArrayList<String>();
		for (Promotion p : promotions)
		{
			ids.add(p.PromotionID);
		}
		return ids;
	}

	/**
	 * The device's default language, used both in the DAILY image options and in the expected
	 * image path.
	 */
	private static String language()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Builds one promotion JSON shown immediately at priority 2, with no gender, country or age
	 * limit, all five spend and use profiles, and a single content variant A whose button has no
	 * image; the content identifier reuses the name.
	 */
	private static String promotion(String id, String name, int event, int maxPerUser, int maxPerDay, String filter,
			int actionKind, String actionData, String image)
	{
		// Empty image data, used for every button and for any promotion given a null image.
		String noImage = "{\"PromotionImageBase\":\"\",\"PromotionImageOptions\":{},\"PromotionImageDefaultPhone\":\"\",\"PromotionImageDefaultTablet\":\"\"}";
		return "{\"_id\":\"" + id + "\",\"PromotionName\":\"" + name + "\",\"PromotionAppEvent\":" + event
				+ ",\"PromotionMaxPerUser\":" + maxPerUser + ",\"PromotionMaxPerDay\":" + maxPerDay
				+ ",\"PromotionPriority\":2,\"PromotionShowImmediately\":true,\"PromotionShowOnce\":false,\"PromotionGender\":0,"
				+ "\"PromotionSpendProfile\":[0,1,2,3,4],\"PromotionUseProfile\":[0,1,2,3,4],\"PromotionCountry\":\"\",\"PromotionAge\":\"\","
				+ "\"PromotionStartTime\":{\"$date\":0},\"PromotionEndTime\":{\"$date\":4102444800000},"
				+ "\"PromotionFilterParameters\":" + filter + ",\"PromotionType\":\"\",\"PromotionActionKind\":" + actionKind
				+ ",\"PromotionActionData\":" + actionData + ",\"PromotionContentIdentifier\":\"" + name + "\","
				+ "\"PromotionAndroidBundleMin\":0,\"PromotionAndroidBundleMax\":0,"
				+ "\"PromotionContent\":{\"A\":{\"PromotionContentProbability\":101,\"PromotionImage\":" + (image == null ? noImage : image)
				+ ",\"PromotionButton\":" + noImage + "}}}";
	}
}
