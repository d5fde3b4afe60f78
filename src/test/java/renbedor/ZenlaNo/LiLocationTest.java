package renbedor.ZenlaNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.renbedor.User.UserData.LiFieldUser;

import renbedor.ZenlaNo.communication.LiCallback;
import renbedor.ZenlaNo.communication.LiObjRequest;
import renbedor.ZenlaNo.communication.LiQuery;
import renbedor.ZenlaNo.communication.LiRequestConst;

/**
 * Location as an app sees it: fixes come from Android's LocationManager (the host), the user's
 * position goes to the stand-in server, and a radius query on "User" finds the user there.
 */
@RunWith(RobolectricTestRunner.class)
public class LiLocationTest extends LiBackendTestCase
{
	/** Records what the SDK reports to the app. */
	static class Reports implements LiLocationCallback
	{
		/**
		 * Fixes from single requests land in found, fixes from automatic or manual updates in
		 * updated, and location failures in failures, so each step checks only the list it expects
		 * to grow.
		 */
		final List<LiLocation> found = new ArrayList<>();
		final List<LiLocation> updated = new ArrayList<>();
		final List<LiErrorHandler> failures = new ArrayList<>();

		/**
		 * didChange is ignored: every report is kept, so the size of updated counts the fixes
		 * reported.
		 */
		public void getLastBestUpdatedLocation(LiLocation location, boolean didChange)
		{
			updated.add(location);
		}

		public void getLastBestLocation(LiLocation location)
		{
			found.add(location);
		}

		public void onFailure(LiErrorHandler data)
		{
			failures.add(data);
		}
	}

	@Test
	public void positionIsSentAndFoundByRadius() throws Exception
	{
		// Both providers are on from the start. The failure step later turns them off one at a
		// time, so the second one off is the last provider.
		ShadowLocationManager host = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		host.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertNull(initSdk());
		String userId = Renbedor.getCurrentUser().UserID;

		// a single location
		Reports single = new Reports();
		Renbedor.getLocation(single);
		host.simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.7940, 34.9896));
		waitFor(() -> single.found.size() == 1);
		assertEquals(32.7940, single.found.get(0).getLatitude(), 1e-6);
		assertEquals(34.9896, single.found.get(0).getLongitude(), 1e-6);

		// with network disabled, a single location ignores a network fix and takes the GPS one
		Renbedor.disableNetwork();
		Reports gpsOnly = new Reports();
		Renbedor.getLocation(gpsOnly);
		// The network fix comes first. If it were taken, found.get(0) would hold 32.0853, so a GPS
		// latitude shows it was skipped.
		host.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 32.0853, 34.7818));
		host.simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.7940, 34.9896));
		waitFor(() -> !gpsOnly.found.isEmpty());
		assertEquals(32.7940, gpsOnly.found.get(0).getLatitude(), 1e-6);
		// Turned back on for the automatic update below, whose fix comes from the network
		// provider.
		Renbedor.enableNetwork();

		// automatic updates send the user's position (UPDATE_POSITION)
		Reports updates = new Reports();
		Renbedor.setLocatoinCallback(updates);
		Renbedor.startAutomaticLocationUpdate();
		host.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.7683, 35.2137));
		waitFor(() -> updates.updated.size() == 1);
		// The tolerance is 1e-4 because the server side is compared at 4 decimal places.
		assertEquals(31.7683, updates.updated.get(0).getLatitude(), 1e-4);
		// The server keeps [longitude, latitude], the reverse of the order that fix takes them.
		assertEquals(List.of(35.2137, 31.7683), serverPosition(userId));

		// once stopped, fixes are no longer sent; updateLocation sends the next one
		Renbedor.stopAutomaticLocationUpdate();
		// This fix comes after stop and before updateLocation, so it must not be reported. The
		// size of 2 and a latitude of 31.2520 at index 1 show it was skipped.
		host.simulateLocation(fix(LocationManager.GPS_PROVIDER, 29.5577, 34.9519));
		Renbedor.updateLocation();
		host.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2520, 34.7915));
		waitFor(() -> updates.updated.size() == 2);
		assertEquals(31.2520, updates.updated.get(1).getLatitude(), 1e-4);
		assertEquals(List.of(34.7915, 31.2520), serverPosition(userId));

		// updateLocation while automatic updates run leaves them running
		Reports running = new Reports();
		Renbedor.setLocatoinCallback(running);
		Renbedor.startAutomaticLocationUpdate();
		Renbedor.updateLocation();
		// One GPS and one network fix are both reported, so the single fix asked for by
		// updateLocation did not end the automatic updates.
		host.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2520, 34.7915));
		waitFor(() -> running.updated.size() == 1);
		host.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.2520, 34.7915));
		waitFor(() -> running.updated.size() == 2);
		Renbedor.stopAutomaticLocationUpdate();

		// a second manager (init builds one on each start) runs updates of its own
		LiGeoManager second = new LiGeoManager(null, 0, 0);
		second.startAutomaticUpdates();
		host.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.2520, 34.7915));
		// The third report reaches the callback set on Renbedor, not a callback of the second
		// manager's own.
		waitFor(() -> running.updated.size() == 3);
		second.stopAutomaticUpdates();
		// Switched back so the failure and the update count below are checked on updates, which
		// holds exactly two reports.
		Renbedor.setLocatoinCallback(updates);

		// while running, losing the last provider is reported
		Renbedor.startAutomaticLocationUpdate();
		host.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		host.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		waitFor(() -> updates.failures.size() == 1);
		assertEquals(LiErrorHandler.RenbedorResponse.LOCATION_FAILS, updates.failures.get(0).getErrorType());
		// Losing the providers adds no update: only the two reports from before remain.
		assertEquals(2, updates.updated.size());

		// another user (a radius query leaves out the current user) finds this user near the
		// last position sent, and not near an earlier one
		login("alice", "alice-pass");
		// (34.8000, 31.2600) is about 1.2 km from the last position sent, (34.7915, 31.2520), so
		// it is inside 5000 m. The earlier position (35.2137, 31.7683) is about 70 km away, so the
		// query there returns nothing.
		assertEquals(List.of(userId), usersWithin(34.8000, 31.2600, 5000));
		assertEquals(List.of(), usersWithin(35.2137, 31.7683, 5000));
	}

	/** The position the server holds for the user, [longitude, latitude] rounded to 4 places. */
	private List<Double> serverPosition(String userId)
	{
		List<Double> rounded = new ArrayList<>();
		for (Object value : (List<?>) server.getObject("User", userId).get("UserLocation"))
		{
			// Rounding example: 34.79150001 * 10000 rounds to 347915, which gives 34.7915. This
			// makes the result comparable with exact list equality.
			rounded.add(Math.round(((Number) value).doubleValue() * 10000) / 10000.0);
		}
		return rounded;
	}

	/** Logs in on class "User" as an app does. */
	private void login(String name, String password) throws Exception
	{
		// One-element arrays let the anonymous callback hand results back to the waiting test
		// thread.
		final boolean[] done = new boolean[1];
		final LiErrorHandler[] failure = new LiErrorHandler[1];
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(LiRequestConst.RequestAction.LOGIN_USER);
		request.addParametersArrayValue("UserName", name);
		request.addParametersArrayValue("UserPassword", password);
		request.setCallback(new LiCallback.LiCallbackUser()
		{
			public void onSuccessfull(LiRequestConst.RequestAction action)
			{
				done[0] = true;
			}

			public void onFailure(LiRequestConst.RequestAction action, LiErrorHandler error)
			{
				failure[0] = error;
			}
		});
		request.startASync();
		// Either outcome ends the wait, so a failed login is reported by the assert below instead
		// of waiting until a timeout.
		waitFor(() -> done[0] || failure[0] != null);
		assertNull(failure[0]);
		assertEquals(name, Renbedor.getCurrentUser().UserName);
	}

	private static Location fix(String provider, double latitude, double longitude)
	{
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Every fix has the same accuracy and a current time, so fixes differ only in provider and
		// position.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** A GET_ARRAY_IN_RADIUS on "User" as an app makes it; the ids of the users found. */
	private List<String> usersWithin(double longitude, double latitude, double meters) throws Exception
	{
		final List<String> ids = new ArrayList<>();
		final boolean[] done = new boolean[1];
		final LiErrorHandler[] failure = new LiErrorHandler[1];
		LiQuery query = new LiQuery();
		// LiLocation takes longitude first, the same order the server stores.
		query.setGeoFilter(LiFieldUser.UserLocation, new LiLocation(longitude, latitude), meters);
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(LiRequestConst.RequestAction.GET_ARRAY_IN_RADIUS);
		request.setQueryToRequest(query);
		request.setCallback(new LiRequestConst.RequestCallback()
		{
			public void onCompleteAction(String requestId, LiRequestConst.LiObjResponse response)
			{
			}

			public void LiException(String requestId, LiErrorHandler error)
			{
				failure[0] = error;
			}

			public void onCompleteGet(String requestId, Cursor cursor)
			{
				// On an empty result moveToFirst is false, so ids stays empty and done is still
				// set.
				if (cursor.moveToFirst())
				{
					do
					{
						ids.add(cursor.getString(cursor.getColumnIndex("UserID")));
					}
					while (cursor.moveToNext());
				}
				done[0] = true;
			}
		});
		request.startASync();
		waitFor(() -> done[0] || failure[0] != null);
		assertNull(failure[0]);
		return ids;
	}
}
