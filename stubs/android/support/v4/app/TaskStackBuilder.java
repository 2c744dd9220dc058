// Stand-in for the Android support library's android.support.v4.app.TaskStackBuilder: Maven Central
// serves support-v4 only at r6 and r7. It holds just the members the plug-in calls and hands each
// call on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {
	private final android.app.TaskStackBuilder builder;

	private TaskStackBuilder(android.app.TaskStackBuilder builder) {
		this.builder = builder;
	}

	public static TaskStackBuilder create(Context context) {
		// Needs API 16, unlike the support-library class.
		return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		builder.addNextIntent(nextIntent);
		return this;
	}
}
