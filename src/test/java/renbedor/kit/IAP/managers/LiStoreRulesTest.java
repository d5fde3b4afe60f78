/*
 * Checks, against the test back end, that refused store actions change no balance or inventory
 * locally or on the server, that a good sold in tens is bought and used in whole packs, and that
 * store rows edited directly in the database are replaced by the server's values on the next local
 * load. Every failure callback appends its error type to one shared list, so the test asserts both
 * how many refusals reached a callback and in what order. Server state is read through polling
 * waits because the SDK's requests finish asynchronously.
 */
package renbedor.kit.IAP.managers;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;
import android.database.Cursor;

import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.LiCurrency;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;

/**
 * The rules the store actions rest on: refusals, using a good sold in tens, and the local hash check.
 */
@RunWith(RobolectricTestRunner.class)
public class LiStoreRulesTest extends LiBackendTestCase
{
	static final String SWORD = "5a0000000000000000000d01", SHIELD = "5a0000000000000000000d04",
			QUIVER = "5a0000000000000000000d0a", COINS = "5a0000000000000000000e01";

	/**
	 * Filled by the callbacks and read by polling waits, hence synchronized; currency successes
	 * are appended too, so an unexpected success shows up as an extra entry.
	 */
	final List<Object> failures = Collections.synchronizedList(new ArrayList<Object>());

	@Test
	public void refusalsChangeNothingAndTamperedRowsAreDropped() throws Exception
	{
		// A good sold in tens (VirtualGoodQuantity 10), which the shared data file lacks.
		restartBackendWith("VirtualGood", "[{\"_id\": \"" + QUIVER + "\", \"VirtualGoodTitle\": \"Quiver\","
				+ " \"VirtualGoodDescription\": \"Ten arrows\", \"VirtualGoodQuantity\": 10, \"VirtualGoodMainCurrency\": 12,"
				+ " \"VirtualGoodSecondaryCurrency\": 0, \"VirtualGoodStoreItemPrice\": 0, \"VirtualGoodGoogleIdentifier\": \"\","
				+ " \"VirtualGoodInGoogleStore\": false, \"VirtualGoodIsDeal\": false, \"VirtualGoodRelatedVirtualGood\": \"\","
				+ " \"VirtualGoodMaxForUser\": 0, \"VirtualGoodMainCategory\": \"5a0000000000000000000c01\","
				+ " \"VirtualGoodImageA\": \"\", \"VirtualGoodPos\": 4}]");
		assertNull(initSdk());
		final String uid = Renbedor.getCurrentUser().UserID;

		// Short balance, maximum per user, short balance for a use: refused through the callback.
		assertFalse(LiStore.buyVirtualGoods(LiStore.getVirtualGoodById(SWORD), 4, LiCurrency.MainCurrency, goodCallback()));
		// The shield is given rather than bought, so the user already holds one when the next
		// purchase is tried, and that purchase is refused with INPUT_VALUES_ERROR.
		assertTrue(LiStore.giveVirtualGoods(LiStore.getVirtualGoodById(SHIELD), 1, goodCallback()));
		waitFor(() -> server.getInventory(uid, SHIELD) == 1);
		assertFalse(LiStore.buyVirtualGoods(LiStore.getVirtualGoodById(SHIELD), 1, LiCurrency.SencondaryCurrency, goodCallback()));
		assertFalse(LiStore.useVirtualCurrency(1000, LiCurrency.MainCurrency, currencyCallback()));
		// A currency that keeps no balance is refused as well.
		assertFalse(LiStore.useVirtualCurrency(1000, LiCurrency.None, currencyCallback()));
		// Four calls were refused but only three entries are expected, because the refusal for
		// LiCurrency.None returns false without reaching the callback; the later inventory failure
		// landing at index 3 confirms nothing else was added.
		waitFor(() -> failures.size() == 3);
		assertEquals(RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY, failures.get(0));
		assertEquals(RenbedorResponse.INPUT_VALUES_ERROR, failures.get(1));
		assertEquals(RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY, failures.get(2));
		assertEquals(100, LiStore.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(10, LiStore.getUserCurrencyBalance(LiCurrency.SencondaryCurrency));
		assertEquals(100, balanceOnServer(uid, "UserMainCurrencyBalance"));
		assertEquals(10, balanceOnServer(uid, "UserSecondaryCurrencyBalance"));
		assertEquals(0, server.getInventory(uid, SWORD));
		assertEquals(1, LiStore.getVirtualGoodById(SHIELD).VirtualGoodUserInventory);
		assertEquals(1, server.getInventory(uid, SHIELD));

		// One quiver holds ten arrows; using one quiver takes those ten, and no more.
		assertTrue(LiStore.buyVirtualGoods(LiStore.getVirtualGoodById(QUIVER), 1, LiCurrency.MainCurrency, goodCallback()));
		// Inventory is counted in units, not packs: one quiver of quantity 10 adds 10 locally as
		// soon as the call returns, before the server has answered.
		assertEquals(10, LiStore.getVirtualGoodById(QUIVER).VirtualGoodUserInventory);
		waitFor(() -> server.getInventory(uid, QUIVER) == 10);
		assertTrue(LiStore.useVirtualGoods(LiStore.getVirtualGoodById(QUIVER), 1, goodCallback()));
		assertEquals(0, LiStore.getVirtualGoodById(QUIVER).VirtualGoodUserInventory);
		assertFalse(LiStore.useVirtualGoods(LiStore.getVirtualGoodById(QUIVER), 1, goodCallback()));
		waitFor(() -> failures.size() == 4 && server.getInventory(uid, QUIVER) == 0);
		assertEquals(RenbedorResponse.INSUFFICIENT_INVENTORY_FROM_HD, failures.get(3));
		// Worked figure: 100 main currency minus the quiver's price of 12 leaves 88; the refused
		// calls and the use took nothing.
		assertEquals(88, balanceOnServer(uid, "UserMainCurrencyBalance"));
		assertEquals(88, LiStore.getUserCurrencyBalance(LiCurrency.MainCurrency));

		// Store rows changed behind the SDK's back fail their hash check on the next load: they are dropped and the
		// store is fetched again, with the server's values.
		ContentValues inventory = new ContentValues();
		inventory.put("VirtualGoodUserInventory", 99);
		// The writer updates the row without going through the SDK, so its stored hash no longer
		// matches; the assert checks that exactly one row was altered.
		assertEquals(1, ZenlaNoManager.getDatasourceWriter().update("VirtualGood", inventory, "VirtualGoodID=?", new String[] { SWORD }));
		ContentValues credit = new ContentValues();
		credit.put("VirtualCurrencyCredit", 100000);
		assertEquals(1, ZenlaNoManager.getDatasourceWriter().update("VirtualCurrency", credit, "VirtualCurrencyID=?", new String[] { COINS }));
		// Counting InitRenbedor requests beforehand lets the wait tell the fresh fetch caused by
		// the dropped rows apart from the one made at init.
		final int inits = Collections.frequency(server.getRequestLog(), "InitRenbedor");
		LiStore.loadIAPLocaly();
		waitFor(() -> Collections.frequency(server.getRequestLog(), "InitRenbedor") > inits
				&& LiStore.getVirtualGoodById(SWORD) != null && LiStore.getVirtualCurrencyById(COINS) != null);
		// Zero and 100 are the server's values, replacing the tampered 99 and 100000.
		assertEquals(0, LiStore.getVirtualGoodById(SWORD).VirtualGoodUserInventory);
		assertEquals(100, LiStore.getVirtualCurrencyById(COINS).VirtualCurrencyCredit);
		assertEquals("Golden Shield", LiStore.getVirtualGoodById(SHIELD).VirtualGoodTitle);
		// Exactly one row each after the refetch: the dropped rows were replaced, not duplicated.
		assertEquals(1, rows("VirtualGood", SWORD));
		assertEquals(1, rows("VirtualCurrency", COINS));
	}

	/**
	 * Counts local rows whose id column, named after the table, equals the given id.
	 */
	private static int rows(String table, String id)
	{
		Cursor cursor = ZenlaNoManager.getDatasource().rawQuery(table, table + "ID=?", new String[] { id });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private int balanceOnServer(String userId, String field)
	{
		return ((Number) server.getObject("User", userId).get(field)).intValue();
	}

	private LiCallbackVirtualGoodRequest goodCallback()
	{
		return new LiCallbackVirtualGoodRequest()
		{
			// Successes of good actions are not recorded, so every good-action assertion rests on
			// failures alone.
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood good)
			{
			}

			public void onActionFailed(IAP.LiIapAction action, VirtualGood good, LiErrorHandler error)
			{
				failures.add(error.errorType);
			}
		};
	}

	private LiCallbackVirtualCurrencyRequest currencyCallback()
	{
		return new LiCallbackVirtualCurrencyRequest()
		{
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, int amount, LiCurrency currency)
			{
				failures.add("succeeded");
			}

			public void onActionFailed(IAP.LiIapAction action, int amount, LiCurrency currency, LiErrorHandler error)
			{
				failures.add(error.errorType);
			}
		};
	}
}
