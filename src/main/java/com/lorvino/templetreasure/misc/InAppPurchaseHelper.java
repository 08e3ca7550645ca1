package com.lorvino.templetreasure.misc;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.lorvino.templetreasure.R;

/**
 * Asks the billing service whether the premium version is owned and buys it. The activity that
 * creates the helper is its listener; every answer reaches it on the UI thread.
 */
public class InAppPurchaseHelper
{
	public interface InAppPurchaseHelperListener
	{
		public void showNoticeDialog(int messageId, int callerId);
		public void showNoticeDialogAndSetupScreen(int messageId, int callerId);
		public void updatePremiumVersionStatus(boolean isPremiumVersionAlreadyBought);
	}

	static public final String SKU_PREMIUM_VERSION = "premium_version";

	private final String ERROR_TAG = "com.lorvino.templetreasure.misc.InAppPurchaseHelper: ";
	private Activity mActivity;
	private InAppPurchaseHelperListener mListener;
	private InAppBillingService mBillingService = new InAppBillingService();

	public InAppPurchaseHelper(Activity activity)
	{
		mActivity = activity;
		mListener = (InAppPurchaseHelperListener) activity;
	}

	/**
	 * The service is asked on a worker thread; the callers show a progress dialog meanwhile, which
	 * the listener's answer hides.
	 */
	public void checkInventory()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					final boolean owned = mBillingService.isItemOwned(SKU_PREMIUM_VERSION);
					mActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							mListener.updatePremiumVersionStatus(owned);
						}
					});
				}
				catch (Exception e)
				{
					Log.e(ERROR_TAG + "checkInventory", e.toString());
					mActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							mListener.showNoticeDialogAndSetupScreen(R.string.premium_inventory_check_failed_msg,
									Constants.DIALOG_DISMISS_ONLY_CALLERID);
						}
					});
				}
			}
		}.start();
	}

	public void buyPremiumVersion()
	{
		if (mBillingService.purchaseItem(SKU_PREMIUM_VERSION))
		{
			mListener.updatePremiumVersionStatus(true);
		}
		else
		{
			mListener.showNoticeDialog(R.string.premium_purchase_failed_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
		}
	}

	/**
	 * The purchase is answered at once and starts no screen, so no activity result belongs to the
	 * helper and the caller handles every one.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
