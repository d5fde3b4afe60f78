/*
 * Robolectric test that builds bare Promotion objects in code, one per action kind, shows each as
 * a dialog on a test activity and taps its action. Each step checks the single result reported to
 * the callback and the effect it names: inventory and balance on the device and, where stated, on
 * the test server, or the intent started. Steps run in order and share the balance, so each reads
 * the balance it compares against just before acting.
 */
package com.renbedor.RenbedorManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renbedor.Promotion.Promotion;

import renbedor.LiJson.LiJSONObject;
import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager.Actionkind;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

@RunWith(RobolectricTestRunner.class)
public class LiPromotionDialogTest extends LiBackendTestCase
{
	/**
	 * POTION and FREE_COINS come from the backend's shared data; DEAL is added by the restart
	 * below.
	 */
	private static final String POTION = "5a0000000000000000000d02";
	private static final String DEAL = "5a0000000000000000000d06";
	private static final String FREE_COINS = "5a0000000000000000000e03";

	private final List<Object[]> results = new ArrayList<Object[]>();
	private Activity activity;

	@Test
	public void eachKindDoesWhatItNamesWhenItsActionIsTaken() throws Exception
	{
		// DEAL is a deal costing 10 main coins and no secondary coins, which DEAL_VG must charge
		// below.
		restartBackendWith("VirtualGood", "[{\"_id\":\"" + DEAL + "\",\"VirtualGoodTitle\":\"Starter Bundle\","
				+ "\"VirtualGoodDescription\":\"A deal\",\"VirtualGoodQuantity\":1,\"VirtualGoodMainCurrency\":10,"
				+ "\"VirtualGoodSecondaryCurrency\":0,\"VirtualGoodStoreItemPrice\":0,\"VirtualGoodGoogleIdentifier\":\"\","
				+ "\"VirtualGoodInGoogleStore\":false,\"VirtualGoodIsDeal\":true,\"VirtualGoodRelatedVirtualGood\":\"\","
				+ "\"VirtualGoodMaxForUser\":0,\"VirtualGoodMainCategory\":\"5a0000000000000000000c01\",\"VirtualGoodImageA\":\"\","
				+ "\"VirtualGoodPos\":4}]");
		assertNull(initSdk());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String userId = Renbedor.getCurrentUser().UserID;
		// DEAL_VG needs the deal loaded into the local store, so the test waits for it first.
		waitFor(() -> LiIAPmanagerInterface.getVirtualGoodDealById(DEAL) != null);

		// GIVE_VG gives the good.
		assertResult(showAndAct(Actionkind.GIVE_VG, "{\"_id\":\"" + POTION + "\",\"amount\":2}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultGiveVirtualGood);
		// amount 2 gives two potions; the count of exactly 2 assumes the user owned none before.
		assertEquals(2, LiIAPmanagerInterface.getVirtualGoodById(POTION).VirtualGoodUserInventory);
		waitFor(() -> server.getInventory(userId, POTION) == 2);
		// An id that names no good fails but still reports the GIVE_VG result type.
		assertResult(showAndAct(Actionkind.GIVE_VG, "{\"_id\":\"5a00000000000000000000ff\"}"), LiPromotionAction.Failed,
				LiPromotionResult.PromotionResultGiveVirtualGood);

		// GIVE_VC gives the credit of the currency item it names (50 main coins), locally and on the server.
		int coins = LiIAPmanagerInterface.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency);
		assertResult(showAndAct(Actionkind.GIVE_VC, "{\"_id\":\"" + FREE_COINS + "\"}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultGiveMainCurrencyVirtualCurrency);
		assertEquals(coins + 50, LiIAPmanagerInterface.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		waitFor(() -> ((Number) server.getObject("User", userId).get("UserMainCurrencyBalance")).intValue() == coins + 50);

		// DEAL_VG sells the deal for its price.
		int balance = LiIAPmanagerInterface.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency);
		assertResult(showAndAct(Actionkind.DEAL_VG, "{\"_id\":\"" + DEAL + "\"}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultDealVirtualGood);
		// The balance drops by the deal's VirtualGoodMainCurrency of 10.
		assertEquals(balance - 10, LiIAPmanagerInterface.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		waitFor(() -> server.getInventory(userId, DEAL) == 1);

		// LINK opens its url; without one it fails.
		assertResult(showAndAct(Actionkind.LINK, "{\"url\":\"http://example.com/offer\"}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultLinkOpened);
		// The started intent is a view intent carrying the url from the action data.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/offer", opened.getDataString());
		assertResult(showAndAct(Actionkind.LINK, "{}"), LiPromotionAction.Failed, LiPromotionResult.PromotionResultLinkOpened);
		// The previous intent was already taken, so null here means the failed link started
		// nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// STRING shows its text and reports it; NOTHING only reports the click.
		Promotion note = promotion(Actionkind.STRING, "{\"text\":\"See you tomorrow\"}");
		results.clear();
		note.show(activity, resultCallback());
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(LiSinglePromoDialog.TAG_TEXT);
		// The text is the promotion name, here the kind's name, a newline, then the action text.
		assertEquals("STRING\nSee you tomorrow", text.getText().toString());
		act();
		assertResult(results, LiPromotionAction.Succeded, LiPromotionResult.PromotionResultStringInfo);
		// The result's data is that same shown text.
		assertEquals("STRING\nSee you tomorrow", results.get(0)[2]);
		assertResult(showAndAct(Actionkind.NOTHING, "{}"), LiPromotionAction.Succeded, LiPromotionResult.PromotionResultNothing);
	}

	/**
	 * Clears results first so assertResult sees only this action's result.
	 */
	private List<Object[]> showAndAct(Actionkind kind, String actionData) throws Exception
	{
		results.clear();
		promotion(kind, actionData).show(activity, resultCallback());
		act();
		return results;
	}

	/**
	 * The dialog must be showing before the tap and dismissed after it; idling the main looper on
	 * both sides runs the posted show and click work.
	 */
	private static void act()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getWindow().getDecorView().findViewWithTag(LiSinglePromoDialog.TAG_ACTION).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private static Promotion promotion(Actionkind kind, String actionData) throws Exception
	{
		Promotion promotion = new Promotion()
		{
		};
		// The id is a fixed prefix plus the last digit of the kind's ordinal; ordinal 3 gives the
		// prefix followed by 3.
		promotion.PromotionID = "5a00000000000000000008f" + kind.ordinal() % 10;
		// The name is the first line of the dialog text, as the STRING check reads.
		promotion.PromotionName = kind.name();
		promotion.PromotionActionKind = kind;
		promotion.PromotionActionData = new LiJSONObject(actionData);
		return promotion;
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

	private static void assertResult(List<Object[]> results, LiPromotionAction action, LiPromotionResult result)
	{
		// Exactly one result must have been reported.
		assertEquals(1, results.size());
		assertEquals(action, results.get(0)[0]);
		assertEquals(result, results.get(0)[1]);
	}
}
