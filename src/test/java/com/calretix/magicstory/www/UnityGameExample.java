/*
 * Drives the notification plug-in end to end and prints what ends up in the tray, asserting
 * nothing. The game activity is created first. Two notifications are then scheduled through the
 * plug-in's static entry point, and every scheduled alarm is fired by hand before the main looper
 * is drained. Finally ids 1 and 2 are looked up in the notification manager, and one line per id
 * shows the title, the text, the small icon's resource name and what a tap opens.
 */
package com.calretix.magicstory.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.RallaRa.LocalNotifications.AndroidNativeNotifications;

// The Unity game's part, run under Robolectric: the game starts, its C# script sends two notifications,
// Android fires their alarms, and the notification tray is printed.
// Run it with: mvn test -Dtest=UnityGameExample
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	private static String base64(String text) {
		// NO_WRAP keeps each encoded value on one line; title, text and ticker reach
		// SendNotification only in this encoded form.
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void run() {
		// setup() runs onCreate, which stores this activity in UnityPlayer.currentActivity before
		// any plug-in call below.
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

		// Id 1 uses named small and large icons, the three flags on, and an empty file name, so
		// its tap should open the game.
		AndroidNativeNotifications.SendNotification(1, 60, base64("Magic Story"), base64("Your energy is full!"), base64("Energy"),
				"mln_notification", "mln_blank_notification", true, true, true, Color.BLUE, "com.calretix.magicstory.www", "");
		// Id 2 has empty icon names and a file path, so its tap should open a viewer for that
		// image rather than the game.
		AndroidNativeNotifications.SendNotification(2, 120, base64("Screenshot saved"), base64("Tap to view it"), base64(""),
				"", "", false, false, false, Color.BLACK, "com.calretix.magicstory.www", "/sdcard/Pictures/MagicStory/shot.png");

		// Android fires each alarm when its time comes
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		for(ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			shadowOf(alarms).fireAlarm(alarm);
		// Firing only queues each alarm's broadcast on the main looper; idle() runs the receivers
		// so the notifications exist before the tray is read.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager tray = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		for(int id = 1; id <= 2; id++) {
			// Null here means nothing was posted under that id.
			Notification n = shadowOf(tray).getNotification(id);
			if(n == null) {
				System.out.println("#" + id + ": not posted");
				continue;
			}
			// A component means the tap launches an activity; otherwise it is a view intent whose
			// action, data and MIME type are printed.
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("#" + id + ": " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT)
					+ " | icon " + game.getResources().getResourceEntryName(n.getSmallIcon().getResId())
					+ " | tap opens " + (tap.getComponent() != null ? tap.getComponent().getClassName() : tap.getAction() + " " + tap.getData() + " " + tap.getType()));
		}
	}
}
