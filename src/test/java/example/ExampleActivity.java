package example;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.User.User;

import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.communication.LiFilters;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiQuery;
import renbedor.ZenlaNo.communication.LiRequestConst;
import renbedor.ZenlaNo.communication.LiRequestConst.LiObjResponse;
import renbedor.ZenlaNo.communication.LiRequestConst.RequestAction;
import renbedor.ZenlaNo.sqlDB.database.LiDbObject;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBmanager;
import renbedor.kit.IAP.IAP;

/**
 * The SDK as an app uses it: onCreate initializes it with an init callback; once it has completed,
 * the "Run" button uses a few jobs (current user, two objects of the app's class "Score" saved and
 * queried, the store balance, the server time) and prints what each call returned.
 */
public class ExampleActivity extends Activity
{
	/** The fields of the app's class "Score". */
	public enum LiFieldScore implements LiField
	{
		ScoreID, ScoreName, ScorePoints
	}

	/** The table of "Score", as the app's schema (LiManager.getDataBaseCreation) declares it. */
	public static LiDbObject createScoreDB()
	{
		// "LiClassName" names the class. The defaults are -1 for the primary key, "" for the name
		// and 0 for the points.
		LiDbObject table = new LiDbObject();
		table.put("LiClassName", "Score");
		table.put(LiFieldScore.ScoreID, ZenlaNoDBmanager.PRIMARY_KEY, -1);
		table.put(LiFieldScore.ScoreName, ZenlaNoDBmanager.TEXT, "");
		table.put(LiFieldScore.ScorePoints, ZenlaNoDBmanager.INTEGER, 0);
		return table;
	}

	/**
	 * Package-private so ExampleActivityRun can wait on it and tap it.
	 */
	Button runButton;

	// What the calls returned, read by ExampleActivityRun.
	volatile String userId;
	/**
	 * Written on the worker thread before the volatile write of done, so a reader that sees done
	 * true also sees these.
	 */
	final List<String> savedIds = new ArrayList<String>();
	final List<String> queriedNames = new ArrayList<String>();
	/**
	 * -1 means the call did not return yet.
	 */
	volatile int mainBalance = -1;
	volatile long serverTime = -1;
	volatile boolean done;
	volatile Exception error;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		runButton = new Button(this);
		runButton.setText("Run");
		// Disabled until the init callback; the test waits for it to be enabled.
		runButton.setEnabled(false);
		runButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The SDK's sync calls go to the network: off the main thread.
				new Thread(new Runnable()
				{
					public void run()
					{
						runJobs();
					}
				}).start();
			}
		});
		setContentView(runButton);

		Renbedor.initializeRenbedor(this, LiConfig.getApplicationKey(), new LiObjRequest.LiCallbackInitialize()
		{
			public void onCompleteInitialize()
			{
				print("initializeRenbedor: completed, device " + Renbedor.getDeviceUID());
				runButton.setEnabled(true);
			}

			public void onFailure(LiErrorHandler exception)
			{
				// On failure the button stays disabled, so the jobs can't run without init.
				print("initializeRenbedor: failed, " + exception.getMessage());
			}
		});
	}

	/**
	 * The first exception ends the remaining jobs. done is still set, so a waiter always returns.
	 */
	void runJobs()
	{
		try
		{
			User user = Renbedor.getCurrentUser();
			userId = user.UserID;
			print("getCurrentUser: " + user.UserID + " " + user.UserName + ", registered " + Renbedor.isCurrentUserRegistered());

			// Kept in save order; the test expects "ann" at index 0 and "ben" at index 1.
			savedIds.add(saveScore("ann", 10));
			savedIds.add(saveScore("ben", 20));

			LiObjRequest get = new LiObjRequest();
			get.setClassName("Score");
			get.setAction(RequestAction.GET_ARRAY);
			LiQuery query = new LiQuery();
			// Both scores (10 and 20) pass "> 5". Ascending order gives ann, then ben.
			query.setFilter(new LiFilters(LiFieldScore.ScorePoints, LiFilters.Operation.GREATER_THAN, Integer.valueOf(5)));
			query.addOrderBy(LiFieldScore.ScorePoints, LiRequestConst.SortType.ASCENDING);
			get.setQueryToRequest(query);
			LiObjResponse response = get.startSync();
			// The answer is stored in the local copy; the cursor reads it from there.
			Cursor cursor = get.getCursor();
			// On an empty cursor moveToFirst leaves it after the last row, so the loop runs zero
			// times.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				queriedNames.add(cursor.getString(cursor.getColumnIndex("ScoreName")));
			}
			cursor.close();
			print("query Score with ScorePoints > 5: " + response.LiRespType + ", " + queriedNames);

			mainBalance = LiStore.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency);
			print("store balance: main " + mainBalance + ", secondary "
					+ LiStore.getUserCurrencyBalance(IAP.LiCurrency.SencondaryCurrency));

			serverTime = Renbedor.getServerTime();
			print("getServerTime: " + new java.util.Date(serverTime));
		}
		catch (Exception e)
		{
			error = e;
			print("failed: " + e);
		}
		// Written last, after every field a reader checks.
		done = true;
	}

	private String saveScore(String name, int points) throws LiErrorHandler
	{
		LiObjRequest add = new LiObjRequest();
		add.setClassName("Score");
		add.setAction(RequestAction.ADD_ACTION);
		add.addParametersArrayValue(LiFieldScore.ScoreName, name);
		add.addParametersArrayValue(LiFieldScore.ScorePoints, Integer.valueOf(points));
		LiObjResponse response = add.startSync();
		print("save Score " + name + ": " + response.LiRespType + ", id " + response.newObjID);
		return response.newObjID;
	}

	private static void print(String line)
	{
		System.out.println("[ExampleActivity] " + line);
	}
}
