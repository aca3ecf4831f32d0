/*
 * Gives the app's label as both the station id and the station name. getStationName takes an id
 * returned by getStationId.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The station is the app itself: its id is the string resource of the app's label, and its name
 * is that label. The screens share it when nothing is playing.
 */
public final class StationUtils {
	private StationUtils() {
	}

	/**
	 * 0 when the label is not a resource.
	 */
	public static int getStationId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getStationName(Context context, int stationId) {
		// A resource id is read through the current locale. With 0 there is no label resource, and
		// loadLabel gets the label from the application info instead.
		if (stationId != 0) {
			return context.getString(stationId);
		}
		ApplicationInfo info = context.getApplicationInfo();
		return info.loadLabel(context.getPackageManager()).toString();
	}
}
