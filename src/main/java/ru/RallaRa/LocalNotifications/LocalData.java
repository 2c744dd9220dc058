/*
 * Persists pending notifications in the app-private SharedPreferences file
 * MobileLocalNotifications. Each record is Java-serialized, Base64-encoded and stored under
 * notification plus its id. The list of ids is stored the same way under listNotification and
 * mirrored in memory. Every change is committed at once, so records outlive the process and a
 * reboot.
 */
package ru.RallaRa.LocalNotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class LocalData {
	private static final String APP_SHARED_PREFS = "MobileLocalNotifications";
	private static final String listNotification = "listNotification";
	private static final String notification = "notification";
	
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Starts empty, and stays empty if nothing was saved or the saved list cannot be decoded.
	 */
	private ArrayList<Integer> listId = new ArrayList<Integer>();

	public LocalData(Context context) {
		this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
		
		String encoded = appSharedPrefs.getString(listNotification, "");
		
		if(!encoded.equals("")) {
			try {
				listId = (ArrayList<Integer>) fromString(encoded);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the live list, so callers iterate over a copy when they remove entries.
	 */
	public ArrayList<Integer> getListId() {
		return listId;
	}
	
	/**
	 * Returns null when no record exists for the id or the record cannot be decoded.
	 */
	public LocalNotificationData getLocalNotificationData(int id) {
		String encoded = appSharedPrefs.getString(notification + id, "");
		
		if(!encoded.equals("")) {
			try {
				return (LocalNotificationData) fromString(encoded);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public void setNotificationData(LocalNotificationData localNotificationData) {
		// Saving an id that already exists overwrites its record and keeps a single entry in the
		// list.
		try {
			//set new notification
			prefsEditor.putString(notification + localNotificationData.id, toString(localNotificationData));
			
			//update list notification
			prefsEditor.putString(listNotification, toString(listId));
			
			//add to list
			if(!listId.contains(localNotificationData.id))
				listId.add(localNotificationData.id);
			
			prefsEditor.putString(listNotification, toString(listId));
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		 // commit writes synchronously, so the data is stored before the caller goes on to set the
		 // alarm.
		 prefsEditor.commit();
	}
	
	/**
	 * The Integer parameter makes listId.remove work by value; an int argument would remove by
	 * index instead.
	 */
	public void removeNotification(Integer id) {
		prefsEditor.remove(notification + id);
		
		if(listId.contains(id))
			listId.remove(id);
		
		try {
			prefsEditor.putString(listNotification, toString(listId));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		prefsEditor.commit();
	}
	
	
	/**
	 * Inverse of toString: turns Base64 text back into the serialized object.
	 */
	private Object fromString( String s ) throws IOException ,ClassNotFoundException {
		byte [] data = Base64.decode( s, Base64.DEFAULT );
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		Object o = ois.readObject();
		ois.close();
		return o;
     } 

	 private String toString( Serializable o ) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();   
		ObjectOutputStream oos = new ObjectOutputStream( baos );
		oos.writeObject( o );   
		oos.close();
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT); 
	 }
}
