/*
 * Holds app-wide settings in static fields: the preferences file name, two ad flags that start as
 * "yes", and display metrics.
 */
package com.valdario;

import android.app.Application;
import android.util.DisplayMetrics;

public class UIApplication extends Application {

	public static String prefsName = "CupcakeLiveWallpaperPrefs";
	public static String fbInterstitialOnStart = "yes";
	public static String fbInterstitialOnExit = "yes";
	public static DisplayMetrics displayMetrics;

	@Override
	public void onCreate() {
		super.onCreate();
		// The metrics stay null until onCreate runs, so readers must run after application start.
		displayMetrics = getResources().getDisplayMetrics();
	}
}
