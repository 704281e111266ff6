/* Stand-in for the Tapjoy ad SDK (served by no registry): see TapjoyConnect. */
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();

	void connectFail();
}
