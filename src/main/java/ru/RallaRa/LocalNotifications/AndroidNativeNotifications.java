/*
 * Schedules local notifications for a Unity game through AlarmManager and shows them when the
 * alarm fires. SendNotification saves a LocalNotificationData record in the shared LocalData
 * store. SendNotificationInternal then packs its fields into intent extras and sets a wake-up
 * alarm that broadcasts back to this receiver. onReceive either reschedules every stored record
 * after a reboot, or builds and posts the notification from the extras and drops its record. The
 * store therefore holds only what is still pending, and CancelNotification and
 * ClearAllNotifications delete records along with the alarm or shown notifications they touch.
 */
package ru.RallaRa.LocalNotifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

public class AndroidNativeNotifications extends BroadcastReceiver{
	/**
	 * Store shared by the static entry points and the receiver. It is created lazily from
	 * whichever context is at hand and rebuilt from preferences on boot.
	 */
	public static LocalData localData = null;
	
	/**
	 * Entry point called from Unity. Title, message and ticker must already be Base64 text,
	 * because onReceive decodes them.
	 */
	public static void SendNotification(int id, long delay, String title, String message, String ticker, String iconSmall, String iconBig, boolean sound, boolean vibrate, boolean lights, int color, String bundleId, String fileName) {
		LocalNotificationData localNotificationData = new LocalNotificationData();
		localNotificationData.id = id;
		// Delay is in seconds and becomes an absolute wall-clock time in milliseconds: a delay of
		// 60 gives now plus 60000.
		localNotificationData.timer = System.currentTimeMillis() + delay*1000;
		localNotificationData.title = title;
		localNotificationData.message = message;
		localNotificationData.ticker = ticker;
		localNotificationData.iconSmall = iconSmall;
		localNotificationData.iconBig = iconBig;
		localNotificationData.color = color;
		localNotificationData.sound = sound;
		localNotificationData.vibrate = vibrate;
		localNotificationData.lights = lights;
		localNotificationData.bundleId = bundleId;
		localNotificationData.fileName = fileName;
		
		if(localData == null)
			localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());
		
		// The record is saved before scheduling so that it survives a reboot and InitNotifications
		// can schedule it again.
		localData.setNotificationData(localNotificationData);
		
		SendNotificationInternal(localNotificationData, UnityPlayer.currentActivity.getApplicationContext());
	}
	
	/**
	 * Handles both the boot broadcast and the alarms set by SendNotificationInternal; any other
	 * intent is treated as a due notification.
	 */
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction() != null && context != null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
			// Alarms do not survive a reboot, so the store is reloaded and every pending record is
			// scheduled again.
			localData = new LocalData(context);
			InitNotifications(context);
		}
		else {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			int id = intent.getIntExtra("id", 0);
			// These three extras travel exactly as SendNotification received them and are decoded
			// from Base64 only here.
			String title = new String(Base64.decode(intent.getStringExtra("title"), Base64.DEFAULT));
			String message = new String(Base64.decode(intent.getStringExtra("message"), Base64.DEFAULT));
			String ticker = new String(Base64.decode(intent.getStringExtra("ticker"), Base64.DEFAULT));
			String iconSmall = intent.getStringExtra("iconSmall");
			String iconBig = intent.getStringExtra("iconBig");
			int color = intent.getIntExtra("color", 0);
			boolean sound = intent.getBooleanExtra("sound", false);
			boolean vibrate = intent.getBooleanExtra("vibrate", false);
			boolean lights = intent.getBooleanExtra("lights", false);
			String bundleId = intent.getStringExtra("bundleId");
			String fileName = intent.getStringExtra("fileName");
			
			Resources r = context.getResources();
			
			Intent notificationIntent = null;
			// An empty fileName makes a tap open the app named by bundleId; otherwise the tap
			// opens the file as an image in a viewer.
			if(fileName.length() == 0) {
				notificationIntent = context.getPackageManager().getLaunchIntentForPackage(bundleId);

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addNextIntent(notificationIntent);
			}
			else {
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setDataAndType(Uri.parse("file://" + fileName), "image/*");
			}
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			
			mBuilder.setContentIntent(contentIntent).setAutoCancel(true).setContentTitle(title).setContentText(message);
			if(ticker.length() > 0)
				mBuilder.setTicker(ticker);
					
			// Icon names are resolved at runtime as drawable resources of this package, falling
			// back to app_icon when none is given.
			if(iconSmall != null && iconSmall.length() > 0) {
				mBuilder.setSmallIcon(r.getIdentifier(iconSmall, "drawable", context.getPackageName()));
			}
			else
				mBuilder.setSmallIcon(r.getIdentifier("app_icon", "drawable", context.getPackageName()));
			
			if(iconBig != null && iconBig.length() > 0) {
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(r, r.getIdentifier(iconBig, "drawable", context.getPackageName())));	
			}
			else
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(r, r.getIdentifier("app_icon", "drawable", context.getPackageName())));
			
			// Only setColor depends on this version check; sound, vibration and lights below are
			// applied on every version.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				mBuilder.setColor(color);
					
				if(sound)
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if(vibrate)
					mBuilder.setVibrate(new long[]{1000, 1000});
				
				if(lights)
					mBuilder.setLights(Color.GREEN, 3000, 3000);
			
			// Posting with the same id replaces any notification with that id already on screen.
			notificationManager.notify(id, mBuilder.build());
			
			// The receiver may run in a fresh process where the static store was never created.
			if(localData == null)
				localData = new LocalData(context);
			
			// Once shown, the notification is no longer pending, so its record is deleted.
			localData.removeNotification(id);
		}
	}
	
	/**
	 * Cancels a scheduled alarm and forgets its record; a notification already on screen stays.
	 */
	public static void CancelNotification(int notificationId) {
		Intent notificationIntent = new Intent(UnityPlayer.currentActivity, AndroidNativeNotifications.class);

		// The alarm is matched because the request code equals the id used when scheduling and the
		// intent targets the same receiver; extras play no part in the match.
		PendingIntent contentIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId, notificationIntent, 2);
				
		AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(contentIntent);
		
		if(localData == null)
			localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());
		
		localData.removeNotification(notificationId);
	}
	
	/**
	 * Removes every shown notification of the app and every stored record.
	 */
	public static void ClearAllNotifications() {
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	
		if(localData == null)
			localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());
		
		// iterate over a copy, removeNotification changes the stored list
		for(int id : new ArrayList<Integer>(localData.getListId())) {
			localData.removeNotification(id);
		}
	}
	
	/**
	 * Called only from the boot branch of onReceive, after localData was rebuilt.
	 */
	private static void InitNotifications(Context context) {
		// iterate over a copy, expired notifications are removed from the stored list
		for(int id : new ArrayList<Integer>(localData.getListId())) {
			SendNotificationInternal(localData.getLocalNotificationData(id), context);
		}
	}
	
	/**
	 * A record whose time has already passed, for example after a long power-off, is dropped
	 * instead of fired.
	 */
	private static void SendNotificationInternal(LocalNotificationData notification, Context context) {
		if(notification.timer < System.currentTimeMillis())
			localData.removeNotification(notification.id);
		else {
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AndroidNativeNotifications.class);

			intent.putExtra("id", notification.id);
			intent.putExtra("title", notification.title);
			intent.putExtra("message", notification.message);
			intent.putExtra("ticker", notification.ticker);
			intent.putExtra("iconSmall", notification.iconSmall);
			intent.putExtra("iconBig", notification.iconBig);
			intent.putExtra("color", notification.color);
			intent.putExtra("sound", notification.sound);
			intent.putExtra("vibrate", notification.vibrate);
			intent.putExtra("lights", notification.lights);
			intent.putExtra("bundleId", notification.bundleId);
			intent.putExtra("fileName", notification.fileName);
						
			// Using the notification id as request code gives each id its own pending broadcast.
			// Scheduling an id again replaces its alarm, and FLAG_UPDATE_CURRENT replaces its
			// extras. From M on setExact is used; before that, plain set.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, notification.timer, PendingIntent.getBroadcast(context, notification.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			else
				alarmManager.set(AlarmManager.RTC_WAKEUP, notification.timer, PendingIntent.getBroadcast(context, notification.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	
			
			// Marks this receiver as enabled in the package manager without killing the app
			// process.
			ComponentName receiver = new ComponentName(context, AndroidNativeNotifications.class);
			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
	}
	
	/**
	 * Asks the media scanner to index the file at path so it shows in the gallery. Before KitKat,
	 * a mounted broadcast for the whole external storage root is sent instead.
	 */
	public static void RefreshGallery(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.fromFile(new File(path)));
			UnityPlayer.currentActivity.getApplicationContext().sendBroadcast(scanIntent);
        } else {
        	UnityPlayer.currentActivity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
	}
}
