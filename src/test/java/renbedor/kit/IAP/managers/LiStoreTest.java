/*
 * Drives the store as an app does: it initializes the SDK, checks the catalogue and balances from
 * the init reply, refreshes the store, then runs six buy, give and use actions. It checks that the
 * server's inventory and balances match the local ones afterwards. The six actions report through
 * shared callbacks into results, and waitFor polls until the asynchronous work is done. A second
 * test writes an IAP action whose id is read as "0" from JSON and checks that a new row is made.
 */
package renbedor.kit.IAP.managers;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.VirtualGood.VirtualGood;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.LiCurrency;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;

/**
 * The store as an app uses it, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiStoreTest extends LiBackendTestCase
{
	/**
	 * Ids of the goods the test looks up, buys, gives and uses. They are matched against the
	 * server's inventory by these exact strings.
	 */
	static final String SWORD = "5a0000000000000000000d01", POTION = "5a0000000000000000000d02",
			POTION_PACK = "5a0000000000000000000d03", SHIELD = "5a0000000000000000000d04";

	/**
	 * Every callback from goodCallback or currencyCallback appends here, possibly from another
	 * thread, hence the synchronized list. A success adds "ok" and a failure adds its message, so
	 * the failure text shows up in the final assertEquals.
	 */
	final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void storeActionsReachTheServerAndEndEqualToTheLocalState() throws Exception
	{
		// The app passes a store callback, told each time the store is loaded.
		final int[] storeLoads = new int[1];
		// One-element arrays let the anonymous callbacks set flags that the waitFor lambdas read,
		// since captured locals must be effectively final.
		final boolean[] started = new boolean[1];
		Renbedor.initializeRenbedor(app, LiConfig.getApplicationKey(), new LiObjRequest.LiCallbackInitialize()
		{
			public void onCompleteInitialize()
			{
				started[0] = true;
			}

			public void onFailure(LiErrorHandler error)
			{
				fail("init failed: " + error.errorMessage);
			}
		}, new LiCallbackIAPInitialize()
		{
			public void errorReceiver(String itemID, LiErrorHandler errors)
			{
			}

			public void onSuccessfullyInit()
			{
				storeLoads[0]++;
			}
		});
		// Both flags are needed because SDK init and the store load report through separate
		// callbacks.
		waitFor(() -> started[0] && storeLoads[0] > 0);
		final String uid = Renbedor.getCurrentUser().UserID;

		// The store from the init reply.
		assertEquals(5, LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL).size());
		assertEquals(3, LiStore.getAllVirtualCurrency().size());
		assertEquals(2, LiStore.getAllVirtualCurrencyByKind(LiCurrency.MainCurrency).size());
		assertEquals(2, LiStore.getAllVirtualGoodsCategory().size());
		assertEquals("Sword", LiStore.getVirtualGoodById(SWORD).VirtualGoodTitle);
		assertEquals(3, LiStore.getVirtualGoodByCategoryPosition(1, IAP.GetVirtualGoodKind.ALL).size());
		assertEquals(100, LiStore.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(10, LiStore.getUserCurrencyBalance(LiCurrency.SencondaryCurrency));

		// Records every balance change as "currency amount", so that intermediate values can be
		// checked later as well as the last one.
		final List<String> balances = Collections.synchronizedList(new ArrayList<String>());
		LiStore.setLiCallbackIAPBalanceChanged(new LiCallbackIAPBalanceChanged()
		{
			public void onBalanceChanged(LiCurrency currency, int balance)
			{
				balances.add(currency + " " + balance);
			}
		});

		// Refresh: GET_STORE, then GET_INVENTORY, then the callback; the store is loaded again.
		final int loadsBefore = storeLoads[0];
		final boolean[] refreshed = new boolean[1];
		LiStore.refreshStore(new LiRequestConst.RequestCallback.LiCallbackGetStoreCallback()
		{
			public void onCompleteGetStore()
			{
				refreshed[0] = true;
			}

			public void onFailure(LiErrorHandler error)
			{
				fail("store refresh failed: " + error.errorMessage);
			}
		});
		waitFor(() -> refreshed[0] && storeLoads[0] > loadsBefore);
		List<String> log = server.getRequestLog();
		// The two most recent requests must be GetStore then GetInventory, in that order, so the
		// refresh fetches the catalogue before the user's holdings.
		assertEquals("GetStore", log.get(log.size() - 2));
		assertEquals("GetInventory", log.get(log.size() - 1));
		assertEquals(5, LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL).size());

		// Each call returns true once the action is accepted. Completion arrives later through the
		// callbacks, which the following wait counts up to six.
		assertTrue(LiStore.buyVirtualGoods(LiStore.getVirtualGoodById(SWORD), 1, LiCurrency.MainCurrency, goodCallback()));
		assertTrue(LiStore.buyVirtualGoods(LiStore.getVirtualGoodById(SHIELD), 1, LiCurrency.SencondaryCurrency, goodCallback()));
		assertTrue(LiStore.giveVirtualGoods(LiStore.getVirtualGoodById(POTION_PACK), 1, goodCallback()));
		assertTrue(LiStore.giveVirtualCurrency(50, LiCurrency.MainCurrency, currencyCallback()));
		assertTrue(LiStore.useVirtualGoods(LiStore.getVirtualGoodById(POTION), 2, goodCallback()));
		assertTrue(LiStore.useVirtualCurrency(20, LiCurrency.MainCurrency, currencyCallback()));

		// 100 - 30 (sword) + 50 (given) - 20 (used); 10 - 8 (shield); a pack of 5 potions given, 2 used.
		waitFor(() -> results.size() == 6 && server.getInventory(uid, SWORD) == 1 && server.getInventory(uid, SHIELD) == 1
				&& server.getInventory(uid, POTION) == 3 && balanceOnServer(uid, "UserMainCurrencyBalance") == 100
				&& balanceOnServer(uid, "UserSecondaryCurrencyBalance") == 2);
		assertEquals(Collections.nCopies(6, "ok"), results);
		assertTrue(server.getRequestLog().contains("DoIapAction"));
		// Local balances must equal the server's final values once all six callbacks have run, not
		// just the requested deltas.
		assertEquals(100, LiStore.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(2, LiStore.getUserCurrencyBalance(LiCurrency.SencondaryCurrency));
		// Every good's local inventory is checked against the server, with the title as the
		// assertion message so a mismatch names the good.
		for (VirtualGood good : LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL))
		{
			assertEquals(good.VirtualGoodTitle, server.getInventory(uid, good.VirtualGoodID), good.VirtualGoodUserInventory);
		}
		assertEquals(3, LiStore.getVirtualGoodById(POTION).VirtualGoodUserInventory);
		assertEquals(1, LiStore.getVirtualGoodById(SWORD).VirtualGoodUserInventory);
		// A value of 70 appears only after the sword's 30 is taken from 100, so this proves an
		// intermediate change was reported. The last entry must reflect the final 100.
		assertTrue(balances.contains("MainCurrency 70"));
		assertTrue(balances.contains("SencondaryCurrency 2"));
		assertEquals("MainCurrency 100", balances.get(balances.size() - 1));

		// One action copied into another carries every field.
		IapAction action = new IapAction();
		// Only some fields are set; comparing the server dictionaries of the original and the copy
		// checks that initWithObject carries them over.
		action.IapActionRelatedVirtualGood = POTION;
		action.IapActionRelatedVirtualGoodQuantity = 5;
		action.IapActionSignedData = "data";
		IapAction copy = new IapAction();
		copy.initWithObject(action);
		assertEquals(action.dictionaryRepresentationToServer().toString(), copy.dictionaryRepresentationToServer().toString());
	}

	/** An IAP action stored under the id "0" read from a reply gets a new row of its own; the table's default row stays. */
	@Test
	public void iapActionWithIdZeroFromAReplyIsAdded() throws Exception
	{
		assertNull(initSdk());
		// The id goes through the JSON parser, as a value from a server reply would, rather than
		// being written as a literal.
		String zero = new renbedor.LiJson.LiJSONObject("{\"_id\":\"0\"}").getString("_id");
		// The returned row id is used to find the new row. The query after that checks that the
		// row with IapActionID 0 still holds its defaults.
		long row = renbedor.ZenlaNo.communication.LiObjRequest.getDatasourceWriter().updateIAPActionifExist("IapAction", zero,
				new renbedor.LiJson.LiJSONObject().put("IapActionQuantity", 3));
		assertEquals("3", local("SELECT IapActionQuantity FROM tbl_IapAction WHERE IapActionID=?", String.valueOf(row)));
		assertEquals("0 0", local("SELECT IapActionQuantity || ' ' || IapActionAC FROM tbl_IapAction WHERE IapActionID=0"));
	}

	private int balanceOnServer(String userId, String field)
	{
		// Cast to Number because the stored field's exact numeric type is not fixed; intValue
		// works for any of them.
		return ((Number) server.getObject("User", userId).get(field)).intValue();
	}

	/**
	 * Successes add "ok". Failures add the action with the error message, unlike currencyCallback,
	 * which adds the errorType.
	 */
	private LiCallbackVirtualGoodRequest goodCallback()
	{
		return new LiCallbackVirtualGoodRequest()
		{
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood good)
			{
				results.add("ok");
			}

			public void onActionFailed(IAP.LiIapAction action, VirtualGood good, LiErrorHandler error)
			{
				results.add(action + " failed: " + error.errorMessage);
			}
		};
	}

	private LiCallbackVirtualCurrencyRequest currencyCallback()
	{
		return new LiCallbackVirtualCurrencyRequest()
		{
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, int amount, LiCurrency currency)
			{
				results.add("ok");
			}

			public void onActionFailed(IAP.LiIapAction action, int amount, LiCurrency currency, LiErrorHandler error)
			{
				results.add(action + " failed: " + error.errorType);
			}
		};
	}
}
