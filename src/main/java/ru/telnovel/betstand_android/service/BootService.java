/*
 * Reacts to package broadcasts by opening MainActivity after this app itself is installed or
 * updated; broadcasts about any other package are logged and ignored.
 */
package ru.telnovel.betstand_android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.telnovel.betstand_android.Logger;
import ru.telnovel.betstand_android.MainActivity;

public class BootService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// For a data URI such as package:com.example.app, the scheme-specific part is the bare
		// package name.
		String installedApp = intent.getData().getSchemeSpecificPart();
		String currentApp = context.getApplicationInfo().packageName;
		Logger.log("installedApp : " + installedApp);
		Logger.log("currentApp : " + currentApp);

		if (!installedApp.equals(currentApp))
			return;

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			Intent launchIntent = new Intent();
			launchIntent.setClass(context, MainActivity.class);
			// Needed because the start comes from a receiver context, which has no task of its
			// own.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			Intent launchIntent = new Intent();
			launchIntent.setClass(context, MainActivity.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		}

	}
}
