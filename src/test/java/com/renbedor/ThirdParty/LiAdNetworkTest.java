package com.renbedor.ThirdParty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.aarki.AarkiActivity;
import com.appnext.appnextsdk.Appnext;
import com.millennialmedia.android.MMActivity;
import com.millennialmedia.android.MMInterstitial;
import com.renbedor.MMedia.LiMMediaActivity;
import com.renbedor.Promotion.Promotion;
import com.renbedor.SponsorPay.LiSponsorPayActivity;
import com.renbedor.TrialPay.TrialPayManager;
import com.sponsorpay.sdk.android.publisher.OfferWallActivity;
import com.sponsorpay.sdk.android.publisher.mbe.SPBrandEngageActivity;
import com.supersonicads.sdk.android.WebViewActivity;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import renbedor.LiJson.LiJSONObject;
import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.promotion.sessions.LiEventManager.Actionkind;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.ZenlaNo.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;

@RunWith(RobolectricTestRunner.class)
public class LiAdNetworkTest extends LiBackendTestCase
{
	/**
	 * Virtual good id credited by one queued third-party reward; checked in the local inventory
	 * and on the server.
	 */
	private static final String POTION = "5a0000000000000000000d02";

	/**
	 * Each entry is {action, result, data} from one promotion callback; cleared at the start of
	 * every show().
	 */
	private final List<Object[]> results = new ArrayList<Object[]>();
	/**
	 * Replaced on each show(), so it always holds the counters of the latest promotion.
	 */
	private AtomicInteger views;
	private AtomicInteger uses;
	private Activity activity;

	/**
	 * The steps share static SDK state and the fields above, so their order matters: config and
	 * flag changes made mid-test are undone before the steps that follow.
	 */
	@Test
	public void networksStartAtInitShowTheirPromotionsAndRewardsArrive() throws Exception
	{
		// What an app using the networks declares: their permissions and activities.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Starting these network activities needs them in the package manager, as a manifest would
		// list them.
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		for (Class<?> declared : new Class<?>[] { MMActivity.class, OfferWallActivity.class, SPBrandEngageActivity.class,
				WebViewActivity.class, AarkiActivity.class })
		{
			packages.addActivityIfNotPresent(new ComponentName(app, declared));
		}
		// initSdk returns the init failure, so null means the init callback reported completion.
		assertNull(initSdk());

		// Every enabled network's manager was started at init.
		for (String manager : new String[] { "Chartboost.LiChartboostManager", "MMedia.LiMMediaManager",
				"SponsorPay.LiSponsorPayManager", "SupersonicAds.LiSupersonicAdsManager", "Appnext.LiAppnextManager",
				"Aarki.LiAarkiManager" })
		{
			// Reads each manager's private static instance; a non-null value means init created
			// that manager.
			java.lang.reflect.Field instance = Class.forName("com.renbedor." + manager).getDeclaredField("instance");
			instance.setAccessible(true);
			assertNotNull(manager, instance.get(null));
		}

		// A promotion of each network kind is shown through its manager, which reports its result.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// These networks report synchronously, so show()'s returned list already holds the result.
		assertResult(show(Actionkind.CHARTBOOST, "{\"CB_Android\":\"Home\"}"), LiPromotionAction.Cancelled,
				LiPromotionResult.PromotionResultChartboost);
		show(Actionkind.MMEDIA, "{\"MMedia_Android\":\"apid-1\"}");
		// The promotion only starts LiMMediaActivity from the test activity; building that
		// activity runs the ad and fires the callback.
		Robolectric.buildActivity(LiMMediaActivity.class, startedActivity(LiMMediaActivity.class)).setup();
		assertResult(results, LiPromotionAction.Cancelled, LiPromotionResult.PromotionResultMMedia);
		show(Actionkind.SPONSORPAY, "{\"SP_Type\":0}");
		Activity offerWallHost = Robolectric.buildActivity(LiSponsorPayActivity.class,
				startedActivity(LiSponsorPayActivity.class)).setup().get();
		Intent offerWall = shadowOf(offerWallHost).getNextStartedActivity();
		assertEquals(OfferWallActivity.class.getName(), offerWall.getComponent().getClassName());
		// Delivering RESULT_OK from the offer wall back to its host is what produces the Succeded
		// result.
		shadowOf(offerWallHost).receiveResult(offerWall, Activity.RESULT_OK, null);
		assertResult(results, LiPromotionAction.Succeded, LiPromotionResult.PromotionResultSponorPay);
		assertResult(show(Actionkind.SUPERSONICADS, "{\"SSA_Type\":1}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultSuperSonic);
		assertResult(show(Actionkind.APPNEXT, "{\"PID_Android\":\"pid-1\"}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultAppnext);
		assertResult(show(Actionkind.AARKI, "{\"Aarki_Android\":\"pid-2\",\"Aarki_Type\":0}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultAarki);

		// A tapped Millennial Media ad is a click: one view and one use. A failed ad request counts nothing.
		MMInterstitial.userTaps = true;
		show(Actionkind.MMEDIA, "{\"MMedia_Android\":\"apid-1\"}");
		Robolectric.buildActivity(LiMMediaActivity.class, startedActivity(LiMMediaActivity.class)).setup();
		MMInterstitial.userTaps = false;
		assertResult(results, LiPromotionAction.Succeded, LiPromotionResult.PromotionResultMMedia);
		assertCounted(1, 1);
		// Action data with no placement: the ad request fails, giving Failed and no counts.
		show(Actionkind.MMEDIA, "{}");
		Robolectric.buildActivity(LiMMediaActivity.class, startedActivity(LiMMediaActivity.class)).setup();
		assertResult(results, LiPromotionAction.Failed, LiPromotionResult.PromotionResultMMedia);
		// For zero counts the wait returns at once; assertCounted's pause still gives late
		// counting threads time to show up.
		assertCounted(0, 0);
		// The Supersonic SDK may report no more offers after the finished ad has ended the show.
		java.lang.reflect.Method listener = Class.forName("com.renbedor.SupersonicAds.LiSupersonicAdsInterfaceManager").getMethod("getInstance");
		listener.setAccessible(true);
		assertResult(show(Actionkind.SUPERSONICADS, "{\"SSA_Type\":1}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultSuperSonic);
		((OnBrandConnectStateChangedListener) listener.invoke(null)).noMoreOffers();
		// Still one entry: the late noMoreOffers adds no second result.
		assertEquals(1, results.size());
		// An Appnext placement with no ad fails; a promotion without a placement does not reuse the last one.
		Appnext.noFill = true;
		assertResult(show(Actionkind.APPNEXT, "{\"PID_Android\":\"pid-1\"}"), LiPromotionAction.Failed,
				LiPromotionResult.PromotionResultAppnext);
		// Reset so the next Appnext show gets a fill.
		Appnext.noFill = false;
		// With no placement the result kind is PromotionResultStringInfo, not the Appnext one.
		assertResult(show(Actionkind.APPNEXT, "{}"), LiPromotionAction.Succeded, LiPromotionResult.PromotionResultStringInfo);
		// Without its type an Aarki promotion shows the offer deck; without its placement it fails.
		assertResult(show(Actionkind.AARKI, "{\"Aarki_Android\":\"pid-2\"}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultAarki);
		// Type without placement fails, unlike placement without type above.
		assertResult(show(Actionkind.AARKI, "{\"Aarki_Type\":0}"), LiPromotionAction.Failed, LiPromotionResult.PromotionResultAarki);
		// Without its type a SponsorPay promotion opens the offer wall.
		show(Actionkind.SPONSORPAY, "{}");
		Activity defaultHost = Robolectric.buildActivity(LiSponsorPayActivity.class, startedActivity(LiSponsorPayActivity.class))
				.setup().get();
		assertEquals(OfferWallActivity.class.getName(), shadowOf(defaultHost).getNextStartedActivity().getComponent().getClassName());

		// Third-party rewards credit the currency and the good, locally and on the server; a reward
		// of a kind the SDK does not know is skipped.
		final String userId = Renbedor.getCurrentUser().UserID;
		// Three actions are queued but only two come back and the balance rises by 40, so the
		// 5-unit action is the one skipped.
		server.addThirdPartyAction(userId, 3, IAP.LiCurrency.MainCurrency.ordinal(), 5, null, null);
		server.addThirdPartyAction(userId, 1, IAP.LiCurrency.MainCurrency.ordinal(), 40, null, null);
		server.addThirdPartyAction(userId, 2, 0, 2, POTION, null);
		final int balance = LiIAPmanagerInterface.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency);
		final int serverBalance = ((Number) server.getObject("User", userId).get("UserMainCurrencyBalance")).intValue();
		final List<List<LiObjThirdPartyAction>> rewards = new ArrayList<List<LiObjThirdPartyAction>>();
		ThirdPartyManager.getTPAction(new TrialPayManager.LiTPActionResultCallback()
		{
			public void onComplete(List<LiObjThirdPartyAction> actions, LiErrorHandler error)
			{
				assertNull(error);
				rewards.add(actions);
			}
		});
		// Runs the main looper until the async reward callback has fired.
		waitFor(() -> rewards.size() > 0);
		assertEquals(2, rewards.get(0).size());
		assertEquals(balance + 40, LiIAPmanagerInterface.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(2, LiIAPmanagerInterface.getVirtualGoodById(POTION).VirtualGoodUserInventory);
		// The server side is updated asynchronously, so this waits instead of asserting once.
		waitFor(() -> ((Number) server.getObject("User", userId).get("UserMainCurrencyBalance")).intValue() == serverBalance + 40
				&& server.getInventory(userId, POTION) == 2);

		// A network promotion the SDK cannot show is cancelled with the network's own result.
		// (A Unity build whose RenbedorConfig.xml enables neither network, then a device offline.)
		java.lang.reflect.Field config = Class.forName("renbedor.ZenlaNo.ZenlaNo").getDeclaredField("configurationMap");
		config.setAccessible(true);
		Object nativeConfig = config.get(null);
		config.set(null, new HashMap<String, String>());
		LiConfigInner.isUnity = true;
		assertResult(show(Actionkind.SPONSORPAY, "{\"SP_Type\":0}"), LiPromotionAction.Cancelled,
				LiPromotionResult.PromotionResultSponorPay);
		assertResult(show(Actionkind.AARKI, "{\"Aarki_Android\":\"pid-2\",\"Aarki_Type\":0}"), LiPromotionAction.Cancelled,
				LiPromotionResult.PromotionResultAarki);
		// A Unity build that enables Appnext counts one view for the popup the user closes.
		config.set(null, new HashMap<String, String>(Collections.singletonMap("ENABLE_APPNEXT", "true")));
		java.lang.reflect.Field appnext = Class.forName("com.renbedor.Appnext.LiAppnextManager").getDeclaredField("instance");
		appnext.setAccessible(true);
		// Clears the manager created at init, so this show does not reuse it under the new
		// configuration.
		appnext.set(null, null);
		assertResult(show(Actionkind.APPNEXT, "{\"PID_Android\":\"pid-1\"}"), LiPromotionAction.Succeded,
				LiPromotionResult.PromotionResultAppnext);
		// One view and no use: closing the popup is not a use.
		assertCounted(1, 0);
		LiConfigInner.isUnity = false;
		config.set(null, nativeConfig);
		// A null active network makes the device offline for the next show.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertResult(show(Actionkind.SPONSORPAY, "{\"SP_Type\":0}"), LiPromotionAction.Cancelled,
				LiPromotionResult.PromotionResultSponorPay);
		// An offline promotion is cancelled before any network activity starts.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Shows a promotion of the kind with the action data and returns the results reported so far. */
	private List<Object[]> show(Actionkind kind, String actionData) throws Exception
	{
		results.clear();
		// Fresh counters per show. The overridden method updates the locals it captured, not the
		// fields, so late threads from an older promotion keep counting into that promotion's own
		// counters.
		final AtomicInteger shownViews = views = new AtomicInteger();
		final AtomicInteger shownUses = uses = new AtomicInteger();
		Promotion promotion = new Promotion()
		{
			@Override
			public void updateViewUseCount(int incView, int incUse)
			{
				shownViews.addAndGet(incView);
				shownUses.addAndGet(incUse);
				super.updateViewUseCount(incView, incUse);
			}
		};
		// Last character is the kind's ordinal mod 10, e.g. ordinal 3 gives "...9f3", so kinds
		// with different ordinals mod 10 get distinct ids.
		promotion.PromotionID = "5a00000000000000000009f" + kind.ordinal() % 10;
		promotion.PromotionName = kind.name();
		promotion.PromotionActionKind = kind;
		promotion.PromotionActionData = new LiJSONObject(actionData);
		promotion.show(activity, new LiPromotionCallback.LiPromotionResultCallback()
		{
			public void onPromotionResultCallback(LiPromotionAction action, LiPromotionResult result, Object data)
			{
				results.add(new Object[] { action, result, data });
			}
		});
		// The shared list itself is returned; activity-hosted networks add their result only once
		// the test builds the host, so callers check results afterwards.
		return results;
	}

	private Intent startedActivity(Class<? extends Activity> host)
	{
		// Pops the oldest intent the test activity started; failing the class check stops the test
		// before a wrong host is built.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(host.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The views and uses counted for the last promotion shown, once its counting threads have run. */
	private void assertCounted(final int expectedViews, final int expectedUses) throws Exception
	{
		// Wait until each counter reaches its minimum, then pause so that any extra increment is
		// caught by the exact checks below.
		waitFor(() -> views.get() >= expectedViews && uses.get() >= expectedUses);
		Thread.sleep(300);
		assertEquals(expectedViews, views.get());
		assertEquals(expectedUses, uses.get());
	}

	private static void assertResult(List<Object[]> results, LiPromotionAction action, LiPromotionResult result)
	{
		// Exactly one callback per show; a duplicate or missing report fails here.
		assertEquals(1, results.size());
		assertEquals(action, results.get(0)[0]);
		assertEquals(result, results.get(0)[1]);
	}
}
