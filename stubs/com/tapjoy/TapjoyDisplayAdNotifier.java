/* Stand-in for the Tapjoy ad SDK (served by no registry): see TapjoyConnect. */
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View adView);

	void getDisplayAdResponseFailed(String error);
}
