/* Stand-in for the Tapjoy ad SDK (served by no registry): see TapjoyConnect. */
package com.tapjoy;

public interface TapjoyOffersNotifier {
	void getOffersResponse();

	void getOffersResponseFailed(String error);
}
