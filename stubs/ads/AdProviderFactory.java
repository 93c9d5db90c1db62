/*
 * Stand-in for the ad and billing provider (not part of this project): see BillingStandIn.
 */
package ads;

import app.core.AdProvider;

public class AdProviderFactory {
	public static AdProvider create() {
		return new BillingStandIn();
	}
}
