// Stand-in for the Google Play In-app Billing service (not served by a registry): it always answers
// that the item is not owned and that a purchase did not go through. Only test code in this package
// may make it answer "owned", through sItemOwned.
package com.android.vending.billing;

public class InAppBillingService
{
	static volatile boolean sItemOwned = false;

	public boolean isItemOwned(String sku)
	{
		return sItemOwned;
	}

	public boolean purchaseItem(String sku)
	{
		return false;
	}
}
