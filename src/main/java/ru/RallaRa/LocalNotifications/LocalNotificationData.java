/*
 * Serializable record of one scheduled notification, with its fire time in epoch milliseconds,
 * texts, icon names and effect flags.
 */
package ru.RallaRa.LocalNotifications;

import java.io.Serializable;

public class LocalNotificationData implements Serializable {
	public int id;
	public long timer;
	public String title;
	public String message;
	public String ticker;
	public String iconSmall;
	public String iconBig;
	public int color;
	public Boolean sound;
	public Boolean vibrate;
	public Boolean lights;
	public String bundleId;
	public String fileName;
}
