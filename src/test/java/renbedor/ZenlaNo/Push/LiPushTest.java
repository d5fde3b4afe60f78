package renbedor.ZenlaNo.Push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renbedor.RenbedorManager.LiConfig;

import renbedor.ZenlaNo.LiBackendTestCase;
import renbedor.ZenlaNo.LiErrorHandler;
import renbedor.ZenlaNo.Renbedor;
import renbedor.ZenlaNo.communication.LiRequestConst;

/**
 * Push as an app sees it: GCM (the host) answers the SDK's registration and delivers messages as the
 * broadcasts it would send; the stand-in server keeps the registration id and the messages sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LiPushTest extends LiBackendTestCase
{
	/** The app's activity that a push notification opens. */
	public static class GameActivity extends Activity
	{
	}

	/**
	 * The steps depend on each other in order: the registration id from GCM is the token later
	 * sent pushes carry, and unregistering changes what the SDK does with the next registration.
	 */
	@Test
	public void registerReceiveSendAndUnregister() throws Exception
	{
		assertNull(initSdk());
		String deviceId = Renbedor.getDeviceUID();
		String userId = Renbedor.getCurrentUser().UserID;

		// init asked GCM for a registration id
		Intent register = nextServiceStarted("com.google.android.c2dm.intent.REGISTER");
		assertEquals("com.google.android.gms", register.getPackage());
		assertEquals(LiConfig.getGoogleGCM(), register.getStringExtra("sender"));
		// GCM registration identifies the calling app by the PendingIntent in the "app" extra.
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

		// GCM answers with the id: stored and sent to the server (UPDATE_DEVICE)
		gcmSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-reg-1"));
		waitFor(() -> "gcm-reg-1".equals(server.getDevice(deviceId).get("DeviceToken")));
		assertEquals(userId, server.getDevice(deviceId).get("DeviceUser"));
		assertEquals("gcm-reg-1", storedToken());
		assertTrue(Renbedor.isRegisterToGCM());

		// a message arrives: shown as a notification that opens the app's class
		LiPushManager settings = new LiPushManager();
		settings.setNotificationClass(GameActivity.class);
		settings.setIcon(android.R.drawable.stat_notify_chat);
		gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Your turn")
				.putExtra("sound", "chime").putExtra("badge", "3").putExtra("tag", "{\"game\":\"7\"}"));
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> notifications.size() == 1);
		// The badge "3" becomes the notification id, so the notification is looked up by 3.
		Notification shown = notifications.getNotification(3);
		assertNotNull("the badge is the notification id", shown);
		assertEquals(android.R.drawable.stat_notify_chat, shown.icon);
		assertEquals("New Message received(3)", shadowOf(shown).getContentTitle().toString());
		assertEquals("Your turn", shadowOf(shown).getContentText().toString());
		// The sound name is resolved as a raw resource of the app's own package.
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/chime"), shown.sound);
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
		assertEquals(GameActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("Your turn", opens.getStringExtra("alert"));
		assertEquals("{\"game\":\"7\"}", opens.getStringExtra("tag"));

		// the next message, with a badge that is not a number and no tag, is shown too and opens
		// the app without the last message's tag
		gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "A gift").putExtra("badge", "new"));
		// Two notifications mean the non-numeric badge did not reuse the id 3. A post with the
		// same id would have replaced the first notification.
		waitFor(() -> notifications.size() == 2);
		// This notification is found by its text, because its id is not known.
		Notification gift = null;
		for (Notification next : notifications.getAllNotifications())
		{
			if ("A gift".equals(shadowOf(next).getContentText().toString()))
			{
				gift = next;
			}
		}
		// With no tag, the extra is empty text: it is neither null nor the last message's tag.
		assertEquals("", shadowOf(gift.contentIntent).getSavedIntent().getStringExtra("tag"));

		// sending a push to this user: the server keeps it for the user's registered device
		LiObjPushMessage message = new LiObjPushMessage();
		message.setMSG("Come back");
		message.setBadge(2);
		message.addTag("level", "4");
		message.addRecipient(userId);
		assertNull(send(message));
		List<Map<String, Object>> sent = server.getPushMessages();
		assertEquals(1, sent.size());
		Map<String, Object> kept = sent.get(0);
		assertEquals("Come back", kept.get("MsgContent"));
		// An immediate message is kept with kind 3; the delayed one below is kept with kind 4.
		assertEquals(3L, ((Number) kept.get("MsgKind")).longValue());
		assertEquals(userId, kept.get("MsgSender"));
		assertEquals(List.of(userId), kept.get("MsgUsers"));
		assertEquals("4", ((Map<?, ?>) kept.get("MsgTag")).get("level"));
		// The token comes from the device registration made above, "gcm-reg-1".
		assertEquals(List.of("gcm-reg-1"), kept.get("MsgTokens"));

		// a delayed push carries its dispatch time
		LiObjPushMessage later = new LiObjPushMessage();
		later.setMSG("Daily bonus");
		later.setDispatchMinutes(90);
		later.addRecipient(userId);
		// before is taken ahead of the send and the upper bound after it, so the dispatch time
		// must be the send time plus 90 * 60000 = 5,400,000 ms.
		long before = System.currentTimeMillis();
		assertNull(send(later));
		Map<String, Object> delayed = server.getPushMessages().get(1);
		assertEquals(4L, ((Number) delayed.get("MsgKind")).longValue());
		long dispatch = ((Number) ((Map<?, ?>) delayed.get("MsgDispatchTime")).get("$date")).longValue();
		assertTrue(dispatch >= before + 90 * 60000L && dispatch <= System.currentTimeMillis() + 90 * 60000L);

		// a message to a user the server does not know is refused and reported
		LiObjPushMessage stray = new LiObjPushMessage();
		stray.setMSG("Hello?");
		stray.addRecipient("0000000000000000000000ff");
		LiErrorHandler refused = send(stray);
		assertNotNull(refused);
		assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_APP_USER_NOT_EXIST, refused.getErrorType());
		// The count is still 2, so the refused message was not kept.
		assertEquals(2, server.getPushMessages().size());

		// a push a month ahead carries its dispatch time a month ahead
		LiObjPushMessage monthAhead = new LiObjPushMessage();
		monthAhead.setMSG("Monthly bonus");
		// 30 * 24 * 60 = 43,200 minutes. In ms that is 2,592,000,000, which is above the int
		// maximum of 2,147,483,647. The L on 60000L is what keeps the product below in long.
		monthAhead.setDispatchMinutes(30 * 24 * 60);
		monthAhead.addRecipient(userId);
		before = System.currentTimeMillis();
		assertNull(send(monthAhead));
		long month = ((Number) ((Map<?, ?>) server.getPushMessages().get(2).get("MsgDispatchTime")).get("$date")).longValue();
		assertTrue(month >= before + 30 * 24 * 60 * 60000L && month <= System.currentTimeMillis() + 30 * 24 * 60 * 60000L);

		// unregistering clears the token and tells GCM; GCM's answer reaches the server
		Renbedor.unRegisterFromGCM();
		// The stored token is cleared right away, before GCM answers.
		assertEquals("", storedToken());
		Intent unregister = nextServiceStarted("com.google.android.c2dm.intent.UNREGISTER");
		assertEquals("com.google.android.gms", unregister.getPackage());
		gcmSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.renbedor.sdk"));
		waitFor(() -> "DontSendPush".equals(server.getDevice(deviceId).get("DeviceToken")));

		// after an unregister the SDK does not register by itself, an invalid sender id never
		// registers, and Renbedor.registerToGCM lifts the opt-out
		LiPushManager.RegisterToGCM(LiConfig.getGoogleGCM());
		LiPushManager.RegisterToGCM("<GCM_SENDER_ID>");
		// Peeking does not consume, so a null here shows that neither RegisterToGCM call above
		// started a service.
		assertNull(shadowOf(app).peekNextStartedService());
		Renbedor.registerToGCM();
		Intent again = nextServiceStarted("com.google.android.c2dm.intent.REGISTER");
		assertEquals(LiConfig.getGoogleGCM(), again.getStringExtra("sender"));

		// a failed registration stores the placeholder and sends it
		gcmSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-reg-2"));
		waitFor(() -> "gcm-reg-2".equals(server.getDevice(deviceId).get("DeviceToken")));
		// When the answer carries an error, its registration_id is not used.
		gcmSends(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE")
				.putExtra("registration_id", "ignored"));
		waitFor(() -> "DontSendPush".equals(server.getDevice(deviceId).get("DeviceToken")));
		assertEquals("DontSendPush", storedToken());
	}

	@Test
	public void messagesWithoutBadgeOrSoundAreShownApartWithTheDefaultSound() throws Exception
	{
		// No init in this test: only the push settings and the broadcast path are exercised.
		LiPushManager settings = new LiPushManager();
		settings.setNotificationClass(GameActivity.class);
		settings.setBadge("");
		settings.setDefaultRingtone(true);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "First"));
		gcmSends(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Second"));
		waitFor(() -> notifications.size() == 2);
		for (Notification shown : notifications.getAllNotifications())
		{
			// With an empty badge the title has no count in parentheses. Two notifications show
			// the messages got separate ids.
			assertEquals("New Message received", shadowOf(shown).getContentTitle().toString());
			assertNull(shown.sound);
			assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);
		}
	}

	/** The token kept in the app's preferences. */
	private static String storedToken()
	{
		return Renbedor.getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
	}

	/** GCM's broadcast to the app, then the started service handling it on its worker thread. */
	private void gcmSends(Intent broadcast) throws Exception
	{
		// The app's package is added as the category, so the broadcast matches the app's receiver.
		broadcast.addCategory(app.getPackageName());
		app.sendBroadcast(broadcast);
		// Running the main looper delivers the broadcast, so the receiver has started the service
		// before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver starts the push service", started);
		assertEquals(LiPushIntentService.class.getName(), started.getComponent().getClassName());
		// startCommand hands the intent to the IntentService, which handles it on its worker
		// thread and stops itself when done.
		LiPushIntentService service = Robolectric.buildIntentService(LiPushIntentService.class, started).create()
				.startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/** The next service intent the SDK started with this action (others started meanwhile are skipped). */
	private Intent nextServiceStarted(String action) throws Exception
	{
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			// Other started services are drained and dropped. The loop stops at the first match,
			// so services started after it stay queued for the next call.
			while (found[0] == null && (next = shadowOf(app).getNextStartedService()) != null)
			{
				if (action.equals(next.getAction()))
				{
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Sends the message as an app does; returns the failure reported, or null once completed. */
	private LiErrorHandler send(LiObjPushMessage message) throws Exception
	{
		final boolean[] completed = new boolean[1];
		final LiErrorHandler[] failure = new LiErrorHandler[1];
		message.sendAsync(new LiCallbackPush()
		{
			public void onComplete()
			{
				completed[0] = true;
			}

			public void onFailure(LiErrorHandler exception)
			{
				failure[0] = exception;
			}
		});
		// Waits for either callback, so a failure is returned instead of the wait hanging.
		waitFor(() -> completed[0] || failure[0] != null);
		return failure[0];
	}
}
