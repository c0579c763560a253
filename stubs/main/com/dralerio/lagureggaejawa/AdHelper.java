// Stand-in for the ad network helper (stubs/): the ad network is not rebuilt here, so no ad is ever loaded and the
// screens' ad layout stays empty.
package com.dralerio.lagureggaejawa;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	/** Would load a content ad into the layout; without an ad network the layout stays empty. */
	static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	/** Would tell the ad network that the screen came back; there is none to tell. */
	static void notifyRestart() {
	}
}
