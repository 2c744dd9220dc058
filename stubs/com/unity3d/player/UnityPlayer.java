// Stand-in for Unity's com.unity3d.player.UnityPlayer: Unity is not rebuilt here.
// It holds only what the plug-in reads, the running game activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
