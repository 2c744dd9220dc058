// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, the game's launcher activity:
// Unity is not rebuilt here. On create it becomes UnityPlayer.currentActivity, as in a Unity game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unity's activity also builds the player and its view; this only sets currentActivity.
		UnityPlayer.currentActivity = this;
	}
}
