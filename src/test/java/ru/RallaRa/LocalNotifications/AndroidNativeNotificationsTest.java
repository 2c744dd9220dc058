/*
 * Tests the notification plug-in against Robolectric shadows, each test starting from a new game
 * activity and an emptied static store. Most tests schedule through send, which Base64-encodes
 * title, text and ticker and fixes the flags, a red accent colour and the package. They then read
 * the shadow alarm manager, the id list kept by LocalData, and, after fireAll, the notifications
 * actually posted. Together they cover exact scheduling, replacing a pending id, the built
 * notification, icon and picture fallbacks, restore after boot, cancel, clear-all and the gallery
 * scan.
 */
package ru.RallaRa.LocalNotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeNotificationsTest {
	/**
	 * Package handed to the plug-in and also used to resolve drawable names to resource ids.
	 */
	private static final String GAME = "com.calretix.magicstory.www";

	private Activity game;
	private AlarmManager alarmManager;
	private NotificationManager notificationManager;

	@Before
	public void startGame() {
		// the plug-in keeps its store in a static field, as one game process would
		AndroidNativeNotifications.localData = null;
		// Built after the reset, so each test has its own activity as the current one.
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String base64(String text) {
		// DEFAULT ends the output with a line break, unlike NO_WRAP in the example, yet the
		// assertions expect the exact decoded text.
		return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
	}

	/**
	 * The delay is in seconds: a delay of 60 gives a trigger time 60000 ms after the call, as the
	 * first test checks.
	 */
	private static void send(int id, long delay, String text, String iconSmall, String iconBig, String fileName) {
		AndroidNativeNotifications.SendNotification(id, delay, base64("Title " + id), base64(text), base64("Ticker " + id),
				iconSmall, iconBig, true, true, true, Color.RED, GAME, fileName);
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf(alarmManager).getScheduledAlarms();
	}

	private static int alarmId(ScheduledAlarm alarm) {
		// The alarm's PendingIntent carries the notification id as the "id" extra; -1 means the
		// extra is missing.
		return shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1);
	}

	private List<Integer> storedIds() {
		// A new LocalData on the game context, separate from the plug-in's static instance, so the
		// list shows what the store holds.
		return new LocalData(game).getListId();
	}

	private void fireAll() {
		for(ScheduledAlarm alarm : alarms())
			shadowOf(alarmManager).fireAlarm(alarm);
		// Fired alarms only queue broadcasts; idling the main looper lets the receiver post the
		// notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int drawable(String name) {
		return game.getResources().getIdentifier(name, "drawable", GAME);
	}

	// the placeholder icons differ in colour, so the centre pixel tells which drawable the large icon came from
	private int drawableColour(String name) {
		return BitmapFactory.decodeResource(game.getResources(), drawable(name)).getPixel(32, 32);
	}

	private int largeIconColour(Notification posted) {
		// The large icon loads as a BitmapDrawable, and its centre pixel is compared with
		// drawableColour.
		return ((BitmapDrawable) posted.getLargeIcon().loadDrawable(game)).getBitmap().getPixel(32, 32);
	}

	@Test
	public void sendSchedulesAnExactAlarmAndStoresEachFutureNotification() {
		long before = System.currentTimeMillis();
		send(1, 60, "a", "", "", "");
		send(2, 90, "b", "", "", "");
		// A negative delay is already past, so no alarm and no stored id are expected for id 3.
		send(3, -5, "gone", "", "", "");
		long after = System.currentTimeMillis();

		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		for(ScheduledAlarm alarm : alarms) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// Example: for id 1 triggering at T, T - 60000 must lie between the clock readings
			// taken around the send calls.
			long sentAt = alarm.triggerAtTime - (alarmId(alarm) == 1 ? 60000 : 90000);
			assertTrue(sentAt >= before && sentAt <= after);
		}
		// Ids are stored in send order, and the expired id 3 is absent.
		assertEquals(Arrays.asList(1, 2), storedIds());
	}

	@Test
	public void resendingAPendingIdPostsTheNewText() {
		send(41, 60, "Old text", "", "", "");
		send(41, 90, "New text", "", "", "");
		// Sending the same id twice leaves a single alarm, and the posted text shows that the
		// second call's content replaced the first.
		assertEquals(1, alarms().size());

		fireAll();
		Notification posted = shadowOf(notificationManager).getNotification(41);
		assertEquals("New text", posted.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void firedAlarmPostsTheDecodedNotificationThatOpensTheGame() {
		send(7, 60, "Text 7", "mln_notification", "mln_blank_notification", "");
		fireAll();

		Notification posted = shadowOf(notificationManager).getNotification(7);
		assertEquals("Title 7", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text 7", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker 7", posted.tickerText.toString());
		assertEquals(drawable("mln_notification"), posted.getSmallIcon().getResId());
		assertEquals(drawableColour("mln_blank_notification"), largeIconColour(posted));
		assertEquals(Color.RED, posted.color);
		// Vibration of 1000 ms on and 1000 ms off and a green light come from the plug-in itself,
		// since send passes only on/off flags.
		assertArrayEquals(new long[]{1000, 1000}, posted.vibrate);
		assertEquals(Color.GREEN, posted.ledARGB);
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
		// Once the notification is posted, its id leaves the store.
		assertTrue(storedIds().isEmpty());
	}

	@Test
	public void emptyIconNamesFallBackToAppIconAndAPictureIsViewed() {
		send(8, 60, "Shot", "", "", "/sdcard/DCIM/shot.png");
		fireAll();

		Notification posted = shadowOf(notificationManager).getNotification(8);
		// Empty icon names fall back to the app_icon drawable for both the small and the large
		// icon.
		assertEquals(drawable("app_icon"), posted.getSmallIcon().getResId());
		assertEquals(drawableColour("app_icon"), largeIconColour(posted));
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		// The bare path becomes a file URI for the view intent.
		assertEquals(Uri.parse("file:///sdcard/DCIM/shot.png"), tap.getData());
		assertEquals("image/*", tap.getType());
	}

	@Test
	public void bootRestoresFutureAlarmsAndDropsExpiredNotifications() {
		send(5, 3600, "later", "", "", "");
		long timer = alarms().get(0).triggerAtTime;
		// This entry was due a second ago and goes straight into the store with no alarm behind
		// it.
		LocalNotificationData missed = new LocalNotificationData();
		missed.id = 6;
		missed.timer = System.currentTimeMillis() - 1000;
		AndroidNativeNotifications.localData.setNotificationData(missed);
		// the phone was off past notification 6 and comes back without alarms or a running game
		alarmManager.cancel(alarms().get(0).operation);
		AndroidNativeNotifications.localData = null;

		// Only the boot broadcast rebuilds the alarms, from what the store kept.
		game.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, alarms().size());
		assertEquals(5, alarmId(alarms().get(0)));
		// The alarm is restored at the original trigger time, so the store holds an absolute time
		// rather than the delay.
		assertEquals(timer, alarms().get(0).triggerAtTime);
		// The expired id 6 is removed instead of being rescheduled.
		assertEquals(Arrays.asList(5), storedIds());
	}

	@Test
	public void cancelDropsTheAlarmAndTheStoredEntry() {
		send(1, 60, "a", "", "", "");
		send(2, 60, "b", "", "", "");

		AndroidNativeNotifications.CancelNotification(1);
		// Cancelling an id that was never sent changes nothing and must not throw.
		AndroidNativeNotifications.CancelNotification(99);

		assertEquals(1, alarms().size());
		assertEquals(2, alarmId(alarms().get(0)));
		assertEquals(Arrays.asList(2), storedIds());
	}

	@Test
	public void clearAllRemovesPostedNotificationsAndEmptiesTheStore() {
		send(1, 60, "a", "", "", "");
		fireAll();
		send(2, 60, "b", "", "", "");
		// Only id 1 has been posted so far; id 2 is still pending.
		assertEquals(1, shadowOf(notificationManager).size());

		AndroidNativeNotifications.ClearAllNotifications();

		assertEquals(0, shadowOf(notificationManager).size());
		// Clearing also empties the store, including the still-pending id 2.
		assertTrue(storedIds().isEmpty());
	}

	@Test
	public void refreshGalleryAsksTheMediaScannerForTheFile() {
		AndroidNativeNotifications.RefreshGallery("/sdcard/DCIM/shot.png");

		List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
		// The scan request is the most recent broadcast, so it is read from the end of the list.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/DCIM/shot.png")), scan.getData());
	}
}
