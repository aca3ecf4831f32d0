/*
 * Stand-in for the ad service, which is not rebuilt in this project. It shows no ads: it only
 * keeps the screens' ad container out of the way, so the screens run without an ad network.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	/**
	 * With no ad to show, the container is hidden so it takes no room.
	 */
	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * There is no loaded ad to refresh.
	 */
	public static void refresh() {
	}
}
