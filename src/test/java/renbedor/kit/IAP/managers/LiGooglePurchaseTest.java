package renbedor.kit.IAP.managers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.Renbedor;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.LiCurrency;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Data.LiIAPDataManager;
import renbedor.kit.IAP.Data.LiIapDBmanager;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSecurity;

/**
 * Real-money purchases through Google Play billing (the stand-in, which never pays). The
 * configured key is the placeholder, so the paid path is entered behind the key check, where the SDK
 * goes on once billing reported a verified purchase; the back end checks it against a key of this test.
 */
@RunWith(RobolectricTestRunner.class)
public class LiGooglePurchaseTest extends LiBackendTestCase
{
	static final String COINS = "5a0000000000000000000e01", ARMOR = "5a0000000000000000000d05";

	/**
	 * Filled from callbacks and from the billing service, which may run off the test thread.
	 */
	final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	final List<String> buyIntents = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void purchasesAreRefusedOrLeftUnpaidAndOnlyAServerVerifiedOneIsCredited() throws Exception
	{
		// A device with Play billing: the stand-in answers the bind, and the BIND service resolves.
		Intent bind = new Intent(LiIabHelper.BILLING_SERVICE_ACTION).setPackage(LiIabHelper.BILLING_SERVICE_PACKAGE);
		ComponentName billing = new ComponentName(LiIabHelper.BILLING_SERVICE_PACKAGE, "com.android.vending.billing.InAppBillingService");
		// The intent must match the one the helper binds with, action and package both. The
		// override records each requested SKU, so an empty list proves no purchase screen was
		// asked for.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, billing, new InAppBillingServiceStandIn(app)
		{
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			{
				buyIntents.add(sku);
				return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
			}
		});
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = billing.getPackageName();
		resolveInfo.serviceInfo.name = billing.getClassName();
		// Registered for the action alone, so a lookup of the billing service by its action finds
		// it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(LiIabHelper.BILLING_SERVICE_ACTION), resolveInfo);
		assertNull(initSdk());
		String uid = Renbedor.getCurrentUser().UserID;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VirtualCurrency coins = LiStore.getVirtualCurrencyById(COINS);
		VirtualGood armor = LiStore.getVirtualGoodById(ARMOR);

		// The app forwards its activity results; one that is not a purchase's is ignored.
		LiStore.onActivityResult(64206, Activity.RESULT_OK, new Intent());

		// The placeholder Google Play key: refused before billing, through the failure callback, also once
		// billing is set up (the first refusal starts its setup).
		assertFalse(LiStore.buyVirtualCurrency(activity, coins, purchaseCallback()));
		final LiIabHelper helper = LiIAPmanager.getInstance().mHelper;
		// Private flags read by reflection: the next attempts must find billing set up and idle,
		// so their refusal comes from the key check and not from setup.
		waitFor(() -> (Boolean) field(LiIabHelper.class, "mSetupDone").get(helper)
				&& !(Boolean) field(LiIabHelper.class, "mAsyncInProgress").get(helper));
		assertFalse(LiStore.buyVirtualCurrency(activity, coins, purchaseCallback()));
		assertFalse(LiStore.buyVirtualGood(activity, armor, purchaseCallback()));
		waitFor(() -> results.size() == 3);
		// Index 0, the refusal that started setup, is not checked; both later refusals arrive on
		// the main thread.
		assertEquals("BUY_VIRTUAL_CURRENCY failed: CONFIGURATION_ERROR on main", results.get(1));
		assertEquals("BUY_VIRTUAL_GOOD failed: CONFIGURATION_ERROR on main", results.get(2));
		assertTrue(messages.get(2).startsWith("Google Public Key wasn't set"));
		// Refused before billing: no buy intent was requested.
		assertTrue(buyIntents.isEmpty());

		// Behind the key check: the stand-in's purchase screen ends unpaid, so nothing is credited.
		// One started with no callback leaves nothing pending: a good bought next ends as the good.
		field(LiIAPmanager.class, "purchasedVC").set(null, coins);
		// With no callback, its cancellation adds no result: the count goes from 3 to 4 only
		// through the good's.
		assertTrue(LiIAPmanager.buyVirtualItem(activity, coins.VirtualCurrencyGoogleIdentifier, null));
		// 287 is the purchase's request code. RESULT_OK with an empty Intent carries no purchase
		// and ends as cancelled.
		LiStore.onActivityResult(287, Activity.RESULT_OK, new Intent());
		field(LiIAPmanager.class, "purchasedVG").set(null, armor);
		assertTrue(LiIAPmanager.buyVirtualItem(activity, armor.VirtualGoodGoogleIdentifier, purchaseCallback()));
		LiStore.onActivityResult(287, Activity.RESULT_OK, new Intent());
		waitFor(() -> results.size() == 4);
		assertEquals("BUY_VIRTUAL_GOOD failed: PURCHASED_CANCELED on main", results.get(3));
		// Cleared so the indices below start at 0.
		buyIntents.clear();
		results.clear();
		field(LiIAPmanager.class, "purchasedVC").set(null, coins);
		LiCallbackIAPPurchase opener = purchaseCallback();
		LiIAPmanager.buyVirtualItem(activity, coins.VirtualCurrencyGoogleIdentifier, opener);
		assertEquals(Collections.singletonList("coins_100"), buyIntents);
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		// A second launch while the first is open fails, reported as what it was buying, on the main thread.
		final boolean[] launched = { true };
		// Launched from another thread, yet its failure is still delivered on the main thread.
		// join makes launched read only after the thread wrote it.
		Thread second = new Thread(() -> launched[0] = LiIAPmanager.buyVirtualItem(activity, coins.VirtualCurrencyGoogleIdentifier, purchaseCallback()));
		second.start();
		second.join();
		assertFalse(launched[0]);
		waitFor(() -> results.size() == 1);
		assertEquals("BUY_VIRTUAL_CURRENCY failed: NON on main", results.get(0));
		// A good's launch while the currency purchase is open is reported as the good.
		field(LiIAPmanager.class, "purchasedVG").set(null, armor);
		second = new Thread(() -> LiIAPmanager.buyVirtualItem(activity, armor.VirtualGoodGoogleIdentifier, purchaseCallback()));
		second.start();
		second.join();
		waitFor(() -> results.size() == 2);
		assertEquals("BUY_VIRTUAL_GOOD failed: NON on main", results.get(1));
		// Cleared so the open purchase's result is reported as the currency again.
		field(LiIAPmanager.class, "purchasedVG").set(null, null);
		// The open purchase still reports to the caller that started it.
		assertSame(opener, field(LiIAPDataManager.class, "mLiCallbackIAPPurchase").get(null));
		LiStore.onActivityResult(287, Activity.RESULT_OK, new Intent());
		waitFor(() -> results.size() == 3);
		assertEquals("BUY_VIRTUAL_CURRENCY failed: PURCHASED_CANCELED on main", results.get(2));
		// No purchase reached the server, so both balances stay at 100.
		assertFalse(server.getRequestLog().contains("DoIapAction"));
		assertEquals(100, LiStore.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(100, balanceOnServer(uid));

		// Billing reported a verified purchase: the SDK checks its payload, the server its signature, then it credits.
		KeyPair googleKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The server checks signatures against this public key, X.509-encoded in Base64; otherKey
		// signs a purchase it must refuse.
		server.setGooglePublicKey(Base64.getEncoder().encodeToString(googleKey.getPublic().getEncoded()));
		KeyPair otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		results.clear();
		field(LiIAPmanager.class, "purchasedVC").set(null, coins);
		// Its payload was never stored, so the SDK refuses it before any server request and
		// reports nothing. The one result awaited below belongs to the next purchase.
		reportPurchase(purchase("coins_100", "order-1", "payload-never-recorded", googleKey.getPrivate()), false);
		assertFalse(server.getRequestLog().contains("DoIapAction"));
		// Stored payload but the wrong signer: the server refuses it and nothing is credited.
		reportPurchase(purchase("coins_100", "order-1", "payload-1", otherKey.getPrivate()), true);
		waitFor(() -> results.size() == 1);
		assertEquals("BUY_VIRTUAL_CURRENCY failed: SERVER_PURCHASE_VERIFICATION_FAILED on main", results.get(0));
		assertEquals(100, LiStore.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(100, balanceOnServer(uid));
		field(LiIAPmanager.class, "purchasedVC").set(null, coins);
		// Not stored again: payload-1's entry from the refused attempt still passes, and the same
		// order is now credited, 100 to 200 on both sides.
		reportPurchase(purchase("coins_100", "order-1", "payload-1", googleKey.getPrivate()), false);
		waitFor(() -> results.size() == 2);
		assertEquals("BUY_VIRTUAL_CURRENCY succeeded", results.get(1));
		assertEquals(200, LiStore.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(200, balanceOnServer(uid));

		field(LiIAPmanager.class, "purchasedVG").set(null, armor);
		// A good bought with money leaves the currency balance at 200.
		reportPurchase(purchase("premium_armor", "order-2", "payload-2", googleKey.getPrivate()), true);
		waitFor(() -> results.size() == 3);
		assertEquals("BUY_VIRTUAL_GOOD succeeded", results.get(2));
		assertEquals(1, LiStore.getVirtualGoodById(ARMOR).VirtualGoodUserInventory);
		assertEquals(1, server.getInventory(uid, ARMOR));
		assertEquals(200, balanceOnServer(uid));
	}

	/** What a purchase screen's result would carry: the signed purchase JSON and its signature. */
	private LiPurchase purchase(String sku, String orderId, String payload, PrivateKey key) throws Exception
	{
		String json = new JSONObject().put("orderId", orderId).put("packageName", app.getPackageName()).put("productId", sku)
				.put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("developerPayload", payload)
				.put("purchaseToken", "token-" + orderId).toString();
		// Signed over the exact UTF-8 bytes of json, which is also passed on as the original JSON;
		// any other serialization would not verify.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		return new LiPurchase(LiIabHelper.ITEM_TYPE_INAPP, json, Base64.getEncoder().encodeToString(signer.sign()));
	}

	/**
	 * Hands the purchase on as the purchase-finished listener does, after storing its payload as
	 * buyVirtualItem stores it when recordPayload is set.
	 */
	private static void reportPurchase(LiPurchase purchase, boolean recordPayload)
	{
		if (recordPayload)
		{
			String time = String.valueOf(System.currentTimeMillis());
			// The hash covers sku, payload and the time string in that order, and the same time
			// string is stored beside it.
			LiIapDBmanager.getInstance().addPayLoad(purchase.getSku(), purchase.getDeveloperPayload(), time,
					LiSecurity.generateHash(purchase.getSku() + purchase.getDeveloperPayload() + time));
		}
		LiIAPmanager.handleSuccessfullPurchase(purchase.getSignature(), purchase.getSku(), purchase.getOriginalJson(),
				purchase.getPurchaseTime(), purchase.getDeveloperPayload());
	}

	private static Field field(Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		// Reaches private fields; static ones are read and set with a null instance.
		field.setAccessible(true);
		return field;
	}

	private int balanceOnServer(String userId)
	{
		return ((Number) server.getObject("User", userId).get("UserMainCurrencyBalance")).intValue();
	}

	private LiCallbackIAPPurchase purchaseCallback()
	{
		return new LiCallbackIAPPurchase()
		{
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualItem item)
			{
				results.add(action + " succeeded");
			}

			public void onActionFailed(IAP.LiIapAction action, VirtualItem item, LiErrorHandler error)
			{
				messages.add(error.errorMessage);
				// The suffix records whether the failure was delivered on the main thread.
				results.add(action + " failed: " + error.errorType + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
			}
		};
	}
}
